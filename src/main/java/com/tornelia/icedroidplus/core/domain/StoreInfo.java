/*
 * Turns store JSON from the service into StoreInfo objects holding tax, fee and display options.
 * parseJsonObj reads a JSON string and accepts null lead time, tax, fees and taxable flags by
 * substituting zero or false. parseJson reads an already parsed object and expects those values to
 * be present. Both convert the tax rate, and percentage fees, from a percent to a fraction, and
 * both return null on a parse error. parseJsonList accepts a bare array or an object with an Items
 * array and builds the list with parseJson.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.domain.Money;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StoreInfo {

	public static final String TAG = "StoreInfo";
	
	public String type;
	public String id;
	public String name;
	public String title;
	public String notifyGroup;
	/**
	 * Set to 0 by parseJsonObj when the JSON value is null.
	 */
	public int leadTime;
	/**
	 * Stored as a fraction: a TaxRate of 8.25 becomes 0.0825.
	 */
	public Money tax;
	/**
	 * When the sign is "%", serviceFee holds a fraction, so 15 becomes 0.15; with any other sign
	 * the value is kept as sent. The gratuity fields follow the same rule.
	 */
	public String serviceFeeSign;
	public Money serviceFee;
	public boolean serviceFeeTaxable;
	public String gratuitySign;
	public Money gratuity;
	public boolean gratuityTaxable;
	public boolean isGuestPhoneActive;
	public boolean isGuestPhoneRequired;
    /**
     * These optional fields stay false or null when their keys are absent.
     */
    public boolean integrated;
    public String policyTitle;
    public String policyDescription;
    public boolean hideIfZero;
    public String deliveryOptionsLink;
	
	/**
	 * Accepts null values. A JSONException or NumberFormatException, for example from a missing
	 * required key such as StoreName, is logged and returns null instead of a partial object.
	 */
	public static StoreInfo parseJsonObj(String jsonString){
		
		StoreInfo storeFront = new StoreInfo();
		
		try {
            JSONObject jsonObject = new JSONObject(jsonString);
            
            storeFront.type = jsonObject.getString("__type");             
            if (jsonObject.has("StoreId"))
            	storeFront.id = jsonObject.getString("StoreId");
            storeFront.name = jsonObject.getString("StoreName");
            storeFront.title = jsonObject.getString("StoreTitle");
            storeFront.notifyGroup = jsonObject.getString("NotifyGroup");
            // org.json's getString renders a JSON null as the text "null", which is what these
            // checks compare against. A missing key throws instead.
            if (!jsonObject.getString("LeadTime").equals("null"))
            	storeFront.leadTime = jsonObject.getInt("LeadTime");
            else
            	storeFront.leadTime = 0;
            //convert numerical string into a fraction string
            if (!jsonObject.getString("TaxRate").equals("null")){
            	storeFront.tax = new Money(jsonObject.getString("TaxRate"));
            	// movePointRight(-2) divides by 100 exactly, so "8.25" becomes 0.0825.
            	storeFront.tax.value = storeFront.tax.value.movePointRight(-2);
            }
            else{
            	storeFront.tax = new Money(BigDecimal.ZERO);
            	storeFront.tax.value = BigDecimal.ZERO;
            }
            
            storeFront.serviceFeeSign = jsonObject.getString("ServiceFeeSign");
           
            if (!jsonObject.getString("ServiceFeeValue").equals("null")){
                storeFront.serviceFee = new Money(jsonObject.getString("ServiceFeeValue"));
                // Only a "%" sign converts the value to a fraction.
                storeFront.serviceFee.value = (storeFront.serviceFeeSign.equals("%")) ? storeFront.serviceFee.value.movePointRight(-2) : storeFront.serviceFee.value;
            }
            else{
            	storeFront.serviceFee = new Money(BigDecimal.ZERO);
                storeFront.serviceFee.value = BigDecimal.ZERO;
            }

            // The taxable flags arrive as integers, and only 1 means true.
            if (!jsonObject.getString("ServiceFeeTaxable").equals("null"))
    			storeFront.serviceFeeTaxable = ((jsonObject.getInt("ServiceFeeTaxable") == 1) ? true : false);
            else
                storeFront.serviceFeeTaxable = false;
            
            storeFront.gratuitySign = jsonObject.getString("GratuitySign");
            
            if (!jsonObject.getString("GratuityValue").equals("null"))
            {
            	storeFront.gratuity = new Money(jsonObject.getString("GratuityValue"));
            	storeFront.gratuity.value = (storeFront.gratuitySign.equals("%")) ? storeFront.gratuity.value.movePointRight(-2) : storeFront.gratuity.value;
            }
            else
            {
            	storeFront.gratuity = new Money(BigDecimal.ZERO);                
            	storeFront.gratuity.value = BigDecimal.ZERO;                
            }
            
            if (!jsonObject.getString("GratuityTaxable").equals("null"))
                storeFront.gratuityTaxable = ((jsonObject.getInt("GratuityTaxable") == 1) ? true : false);
            else
                storeFront.gratuityTaxable = false;
            
            // optBoolean falls back to false when the key is missing or not a boolean.
            storeFront.isGuestPhoneActive = jsonObject.optBoolean("IsGuestPhoneActive", false);
            storeFront.isGuestPhoneRequired = jsonObject.optBoolean("IsGuestPhoneRequired", false);

            // Each optional key is read only when it exists. A present but null Integrate or
            // HideZeroValues makes getInt or getBoolean throw, so the whole parse returns null,
            // while a null PolicyTitle, PolicyDesc or DeliveryOptionsLink is stored as the text
            // "null".
            if( jsonObject.has("Integrate") )
                storeFront.integrated = ((jsonObject.getInt("Integrate") == 1) ? true : false);

            if( jsonObject.has("PolicyTitle") )
                storeFront.policyTitle = jsonObject.getString("PolicyTitle");

            if( jsonObject.has("PolicyDesc") )
                storeFront.policyDescription = jsonObject.getString("PolicyDesc");

            if( jsonObject.has("HideZeroValues") )
                storeFront.hideIfZero = jsonObject.getBoolean("HideZeroValues");

            if( jsonObject.has("DeliveryOptionsLink") )
                storeFront.deliveryOptionsLink = jsonObject.getString("DeliveryOptionsLink");

        } 
		catch (JSONException e) {
			IceLogger.e(TAG, "JSONException", e);
			return null;
		}
		catch (NumberFormatException e){
			IceLogger.e(TAG, "NumberFormatException", e);
			return null;
		}
		return storeFront;
	}


    /**
     * Strict variant. LeadTime and the taxable flags must be numbers, so a JSON null in any of
     * them throws and returns null. TaxRate and the fee values go to Money as text with no null
     * check.
     */
    public static StoreInfo parseJson(JSONObject jsonObject){

        StoreInfo storeFront = new StoreInfo();

        try {
            storeFront.type = jsonObject.getString("__type");
            if (jsonObject.has("StoreId"))
                storeFront.id = jsonObject.getString("StoreId");
            storeFront.name = jsonObject.getString("StoreName");
            storeFront.title = jsonObject.getString("StoreTitle");
            storeFront.notifyGroup = jsonObject.getString("NotifyGroup");
            storeFront.leadTime = jsonObject.getInt("LeadTime");

            //convert numerical string into a fraction string
            storeFront.tax = new Money(jsonObject.getString("TaxRate"));
            storeFront.tax.value = storeFront.tax.value.movePointRight(-2);

            storeFront.serviceFeeSign = jsonObject.getString("ServiceFeeSign");
            storeFront.serviceFee = new Money(jsonObject.getString("ServiceFeeValue"));
            storeFront.serviceFee.value = (storeFront.serviceFeeSign.equals("%")) ? storeFront.serviceFee.value.movePointRight(-2) : storeFront.serviceFee.value;

            storeFront.serviceFeeTaxable = ((jsonObject.getInt("ServiceFeeTaxable") == 1) ? true : false);
            storeFront.gratuitySign = jsonObject.getString("GratuitySign");
            storeFront.gratuity = new Money(jsonObject.getString("GratuityValue"));
            storeFront.gratuity.value = (storeFront.gratuitySign.equals("%")) ? storeFront.gratuity.value.movePointRight(-2) : storeFront.gratuity.value;
            storeFront.gratuityTaxable = ((jsonObject.getInt("GratuityTaxable") == 1) ? true : false);
            storeFront.isGuestPhoneActive = jsonObject.optBoolean("IsGuestPhoneActive", false);
            storeFront.isGuestPhoneRequired = jsonObject.optBoolean("IsGuestPhoneRequired", false);

            if( jsonObject.has("Integrate") )
                storeFront.integrated = ((jsonObject.getInt("Integrate") == 1) ? true : false);

            if( jsonObject.has("PolicyTitle") )
                storeFront.policyTitle = jsonObject.getString("PolicyTitle");

            if( jsonObject.has("PolicyDesc") )
                storeFront.policyDescription = jsonObject.getString("PolicyDesc");
            if( jsonObject.has("HideZeroValues") )
                storeFront.hideIfZero = jsonObject.getBoolean("HideZeroValues");

            if( jsonObject.has("DeliveryOptionsLink") )
                storeFront.deliveryOptionsLink = jsonObject.getString("DeliveryOptionsLink");

        }
        catch (JSONException e) {
            IceLogger.e(TAG, "JSONException", e);
            return null;
        }
        catch (NumberFormatException e){
            IceLogger.e(TAG, "NumberFormatException", e);
            return null;
        }

        return storeFront;
    }

    /**
     * Accepts a top-level array, or an object whose Items array holds the stores. Any other root,
     * or text that is not JSON, is logged and yields an immutable empty list. An object without
     * Items passes null to the array overload, which logs the failure and returns an empty list.
     */
    public static List<StoreInfo> parseJsonList(String data){
        try {
            JSONTokener parser = new JSONTokener(data);
            Object root = parser.nextValue();
            if(root instanceof JSONArray){
                return parseJsonList((JSONArray) root);
            } else if(root instanceof JSONObject){
                JSONObject rootObject = (JSONObject) root;
                JSONArray arrayItems = rootObject.optJSONArray("Items");
                return parseJsonList(arrayItems);
            } else {
                throw new IllegalArgumentException("Unexpected JSON "+root);
            }
        } catch (Exception e) {
            IceLogger.e(TAG, "Failed to parse menu", e);
        }

        return Collections.emptyList();
    }

    /**
     * A store that parseJson rejects is added as a null entry, so positions stay aligned. An
     * element that is not an object ends the loop, and the stores parsed before it are returned.
     */
    public static List<StoreInfo> parseJsonList(JSONArray json){
        List<StoreInfo> items = new ArrayList<StoreInfo>();

        try {
            for(int i = 0; i<json.length(); i++){
                JSONObject jsonItem = json.getJSONObject(i);
                StoreInfo item = parseJson(jsonItem);
                items.add(item);
            }
        } catch (Exception e) {
            IceLogger.e(TAG, "Failed to parse menu", e);
        }

        return items;
    }
}
