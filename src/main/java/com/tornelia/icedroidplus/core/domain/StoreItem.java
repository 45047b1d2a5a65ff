/*
 * Models an orderable store item both as read from the ICS menu and as configured in the cart. The
 * JSON constructor fills the catalogue fields and builds the option set tree, upgrades and
 * availability, fixing taxes from the store's rate when the ICS sends none. The guest's choices
 * (quantity, picked modifiers and upgrade, notes, spa time and therapist gender, reservation) are
 * set on the object afterwards, and the totals are recomputed from them on every call. Everything
 * travels through one Parcel layout, which clone also uses to make a detached copy.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.Money;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Something the guest can order from a store (a dish, a treatment, a laundry piece...), and, once
 * in the cart, the guest's choices for it: quantity, option set picks, upgrade, notes, spa time.
 */
public class StoreItem implements Parcelable {

    // ICS keys: ItemId, Name, Description, Category, ChargeCode, ImageXLarge, StartTime, EndTime ("h:mm a"),
    // Price, Tax, LeadTime (minutes), IsItem, Nutritional, Calories, Fat, Carbs, Upgrades [StoreItemUpgrade],
    // OptionSets [OptionSet], ItemAvailability [StoreMenuTime]
    public String id;
    public String name;
    public String description;
    public String category;
    public String chargeCode;
    public String imageXLarge;
    public String startTime;
    public String endTime;
    public Money price;
    public Money taxes;
    /**
     * Starts at 1, so a freshly parsed item totals its unit price.
     */
    public int quantity = 1;
    public int leadTime;
    public boolean isItem;
    public boolean nutritional;
    public String calories;
    public String fat;
    public String carbs;
    public boolean upsell;
    public List<OptionSet> optionSets = new ArrayList<>();
    public List<StoreItemUpgrade> upgrades = new ArrayList<>();
    public List<StoreMenuTime> itemAvailability = new ArrayList<>();
    public String topMenuId;
    public String topMenuName;
    public String storeId;
    public String subMenuId;
    public String subMenuName;
    public DateTime itemDateTime;
    public String selectedSpaGender;
    public String reservationId;
    public String extraReservationInfo;
    /**
     * Starts empty so buildFullInstructions has a base even when the guest types nothing.
     */
    private String userInstructions = "";

    StoreItem(JSONObject json, StoreType type, StoreInfo storeInfo) {
        id = json.optString("ItemId");
        name = json.optString("Name");
        description = json.optString("Description");
        category = json.optString("Category");
        chargeCode = json.optString("ChargeCode");
        imageXLarge = json.optString("ImageXLarge");
        // Without times the item counts as available all day, from midnight to one minute before
        // the next.
        startTime = json.optString("StartTime", "12:00 AM");
        endTime = json.optString("EndTime", "11:59 PM");
        price = new Money(json.optString("Price", "0"));
        // An explicit Tax is taken as sent; otherwise it is the price at the store's rate,
        // computed once here and not updated later.
        taxes = json.has("Tax") ? new Money(json.optString("Tax")) : taxOf(price, storeInfo);
        leadTime = json.optInt("LeadTime");
        // spa menus list treatments (booked for a time, one at a time) unless told otherwise
        isItem = json.optBoolean("IsItem", type != StoreType.SPA);
        nutritional = json.optBoolean("Nutritional");
        calories = json.optString("Calories");
        fat = json.optString("Fat");
        carbs = json.optString("Carbs");
        // Option sets, upgrades and availability each accept a missing array and then give an
        // empty list.
        optionSets = OptionSet.parseJsonArray(json.optJSONArray("OptionSets"), storeInfo);
        JSONArray items = json.optJSONArray("Upgrades");
        for (int i = 0; items != null && i < items.length(); i++) {
            upgrades.add(new StoreItemUpgrade(items.optJSONObject(i), storeInfo));
        }
        itemAvailability = StoreMenuTime.parseJsonArray(json.optJSONArray("ItemAvailability"));
    }

    protected StoreItem(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        category = in.readString();
        chargeCode = in.readString();
        imageXLarge = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        price = new Money((BigDecimal) in.readSerializable());
        taxes = new Money((BigDecimal) in.readSerializable());
        quantity = in.readInt();
        leadTime = in.readInt();
        isItem = in.readInt() != 0;
        nutritional = in.readInt() != 0;
        calories = in.readString();
        fat = in.readString();
        carbs = in.readString();
        upsell = in.readInt() != 0;
        optionSets = in.createTypedArrayList(OptionSet.CREATOR);
        upgrades = in.createTypedArrayList(StoreItemUpgrade.CREATOR);
        itemAvailability = in.createTypedArrayList(StoreMenuTime.CREATOR);
        topMenuId = in.readString();
        topMenuName = in.readString();
        storeId = in.readString();
        subMenuId = in.readString();
        subMenuName = in.readString();
        itemDateTime = (DateTime) in.readSerializable();
        selectedSpaGender = in.readString();
        reservationId = in.readString();
        extraReservationInfo = in.readString();
        // Every read mirrors writeToParcel in the same order, including itemDateTime through
        // readSerializable; a new field must be added at the same place in both.
        userInstructions = in.readString();
    }

    /** The items of a store menu or category; a body that is no list gives an empty list. */
    public static List<StoreItem> parseJsonList(String json, StoreType type, StoreInfo storeInfo) {
        try {
            // Any failure, including one bad entry, gives an empty immutable list rather than a
            // partial one.
            JSONArray array = GenericMenu.parseArray(json);
            List<StoreItem> items = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++)
                items.add(new StoreItem(array.getJSONObject(i), type, storeInfo));
            return items;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /** The tax on a price at the store's tax rate (none without store details). */
    static Money taxOf(Money price, StoreInfo storeInfo) {
        // Without store details or a rate the tax is a new Money, so no tax is computed from the
        // price.
        if (storeInfo == null || storeInfo.tax == null) return new Money();
        // Example: a price of 10.00 at a rate of 0.08 gives 0.80.
        return new Money(price.multiply(storeInfo.tax));
    }

    private StoreItemUpgrade getSelectedUpgrade() {
        for (StoreItemUpgrade upgrade : upgrades) {
            // The first picked upgrade wins; any later picked one is ignored.
            if (upgrade.selected) return upgrade;
        }
        return null;
    }

    private Money getItemTotal(boolean tax) {
        StoreItemUpgrade upgrade = getSelectedUpgrade();
        // A picked upgrade replaces the item's own price or tax rather than adding to it.
        Money one = upgrade != null ? (tax ? upgrade.tax : upgrade.price) : (tax ? taxes : price);
        BigDecimal unit = one.value;
        for (OptionSet optionSet : optionSets) {
            // Each option set adds its picked modifiers, nested ones included, to the unit amount
            // before the quantity is applied.
            unit = unit.add(optionSet.getSelectedPrice(tax).value);
        }
        // Example: price 12.00, a picked 2.00 modifier with a picked nested 1.00 one, and quantity
        // 3 give (12 + 2 + 1) x 3 = 45.00; with a picked 15.00 upgrade it is (15 + 3) x 3 = 54.00.
        return new Money(unit.multiply(BigDecimal.valueOf(quantity)));
    }

    /** (Price, or the picked upgrade's, plus the picked modifiers) times the quantity. */
    public Money getItemTotalPrice() {
        return getItemTotal(false);
    }

    /** The tax of getItemTotalPrice. */
    public Money getItemTotalTax() {
        return getItemTotal(true);
    }

    /** The picked upgrade's id, or "" for none. */
    public String getSelectedUpgradeId() {
        StoreItemUpgrade upgrade = getSelectedUpgrade();
        return upgrade != null ? upgrade.id : "";
    }

    public String getUserInstructions() {
        return userInstructions;
    }

    public void setUserInstructions(String userInstructions) {
        this.userInstructions = userInstructions;
    }

    /** The guest's notes, then the therapist asked for (spa) and the booking's name and e-mail. */
    public String buildFullInstructions() {
        // Null notes count as none.
        StringBuilder instructions = new StringBuilder(userInstructions == null ? "" : userInstructions);
        // Only "M" or "F" adds a therapist line; any other value, null included, adds nothing.
        if ("M".equals(selectedSpaGender) || "F".equals(selectedSpaGender)) {
            String gender = IceDescriptions.get("stores", "M".equals(selectedSpaGender) ? "genderMaleLabel" : "genderFemaleLabel");
            instructions.append('\n').append(IceDescriptions.get("stores", "genderLabel")).append(": ").append(gender);
        }
        if (!TextUtils.isEmpty(extraReservationInfo)) {
            instructions.append('\n').append(extraReservationInfo);
        }
        // trim drops the leading line break left when there are no notes, so a gender pick alone
        // gives just the gender line.
        return instructions.toString().trim();
    }

    /** A deep copy, for choices that may be dropped. */
    @Override
    public StoreItem clone() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // The copy holds its own lists, option sets and upgrades, so picks changed on it leave
            // the original untouched.
            return CREATOR.createFromParcel(parcel);
        } finally {
            // The pooled Parcel is given back even when reading fails.
            parcel.recycle();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(category);
        dest.writeString(chargeCode);
        dest.writeString(imageXLarge);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeSerializable(price.value);
        dest.writeSerializable(taxes.value);
        dest.writeInt(quantity);
        dest.writeInt(leadTime);
        dest.writeInt(isItem ? 1 : 0);
        dest.writeInt(nutritional ? 1 : 0);
        dest.writeString(calories);
        dest.writeString(fat);
        dest.writeString(carbs);
        dest.writeInt(upsell ? 1 : 0);
        dest.writeTypedList(optionSets);
        dest.writeTypedList(upgrades);
        dest.writeTypedList(itemAvailability);
        dest.writeString(topMenuId);
        dest.writeString(topMenuName);
        dest.writeString(storeId);
        dest.writeString(subMenuId);
        dest.writeString(subMenuName);
        dest.writeSerializable(itemDateTime);
        dest.writeString(selectedSpaGender);
        dest.writeString(reservationId);
        dest.writeString(extraReservationInfo);
        dest.writeString(userInstructions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StoreItem> CREATOR = new Creator<StoreItem>() {
        @Override
        public StoreItem createFromParcel(Parcel in) {
            return new StoreItem(in);
        }

        @Override
        public StoreItem[] newArray(int size) {
            return new StoreItem[size];
        }
    };
}
