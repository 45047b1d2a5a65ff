/*
 * Holds the home-screen data as a lazily created singleton. loadHomeInfo posts the language and
 * device type to the home-info service and passes a successful response to parseJson, which stores
 * the welcome message, the weather zip and the list of home images. getImage then picks an image
 * URL from that list by index.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;

import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeInfo {

    public final static String TAG = "HomeInfo";
    public final static String URL = "WSSystemFunction.asmx/getHomeInfo";
    public final static String WELCOMEMSG = "WelcomeMessage";
    public final static String WEATHERZIP = "WeatherZip";
    public final static String HOMEIMAGEINFO = "HomeImageInfo";

    public String WelcomeMessage;
    public String WeatherZip;
    /**
     * Starts as an immutable empty list until a parse succeeds.
     */
    public List<HomeImageInfo> HomeImages = Collections.emptyList();

    private static HomeInfo instance;
    /**
     * Created on the first call, without synchronization.
     */
    public static HomeInfo getInstance(){
        if(instance == null)
            instance = new HomeInfo();

        return HomeInfo.instance;
    }

    /**
     * Logs and swallows any parse error, so callers cannot tell a failed parse from a successful
     * one.
     */
    public void parseJson(String json)
    {
        try{
            parseJson(new JSONObject(json));
        }
        catch(Exception e){
            IceLogger.e(TAG, "Parsing failed", e);
        }
    }

    /**
     * WelcomeMessage and WeatherZip are assigned before the image array is read, so a missing
     * HomeImageInfo leaves them updated while HomeImages keeps its old value.
     */
    public void parseJson(JSONObject jsonObject) throws JSONException{
        this.WelcomeMessage = jsonObject.getString(WELCOMEMSG);
        this.WeatherZip = jsonObject.getString(WEATHERZIP);

        JSONArray jsonArray = jsonObject.getJSONArray(HOMEIMAGEINFO);
        this.HomeImages = HomeImageInfo.parseJson(jsonArray);
    }

    /**
     * The request body carries languageId and device, and the URL is the configured ICS base plus
     * the service path. Returns true when the service reports success, even if the parse that
     * follows fails.
     */
    public boolean loadHomeInfo(Context context, String language){
        JSONBuilder jsonBuilder = new JSONBuilder();
        jsonBuilder.addField("languageId", language);
        jsonBuilder.addField("device", "android");
        String url = GlobalSettings.getInstance().icsUrl + URL;
        ServiceResponse serviceResponse = Utility.post(url, jsonBuilder.toString());

        if(serviceResponse.success()){
            this.parseJson(serviceResponse.mResponse);
            return true;
        } else {
            IceLogger.e(TAG, "could not load " + URL + " (" + serviceResponse.mError + ")");
        }

        return false;
    }

    /**
     * Prefers the extra-large image and falls back to the original when it is null or empty. An
     * index at or past the list size returns null.
     */
    public String getImage(int imageIndex){
        if(HomeImages !=null && HomeImages.size() > imageIndex){
            IceLogger.d(TAG, "retrieving image: " + HomeImages.get(imageIndex).ImageXLarge);
            return ((Utility.isStringNullOrEmpty(HomeImages.get(imageIndex).ImageXLarge)) ?
                    HomeImages.get(imageIndex).ImageOriginal :
                    HomeImages.get(imageIndex).ImageXLarge);
        }

        return null;
    }

}
