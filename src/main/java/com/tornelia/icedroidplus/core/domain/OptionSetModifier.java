/*
 * One modifier of an option set, parsed from ICS JSON with the store's tax info and parceled field
 * by field. Its modifierOptionSets hold further OptionSets, which are parsed and parceled through
 * OptionSet, so the two classes recurse into each other down the tree.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.domain.Money;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.List;

/**
 * One pick of an option set, with its price and tax, the weight it counts for and the option sets
 * it opens when picked.
 */
public class OptionSetModifier implements Parcelable {

    // ICS keys: ModifierId, Name, Price, Tax, Weight, Selected, OptionSets [OptionSet]
    public String id;
    public String name;
    public Money price;
    public Money tax;
    public boolean selected;
    public int weight;
    public List<OptionSet> modifierOptionSets;

    OptionSetModifier(JSONObject json, StoreInfo storeInfo) {
        id = json.optString("ModifierId");
        name = json.optString("Name");
        // A missing Price reads as zero.
        price = new Money(json.optString("Price", "0"));
        // An explicit Tax is used as sent; without one the tax comes from the price at the store's
        // rate, e.g. 2.00 at a rate of 0.08 gives 0.16.
        tax = json.has("Tax") ? new Money(json.optString("Tax")) : StoreItem.taxOf(price, storeInfo);
        selected = json.optBoolean("Selected");
        // Weight defaults to 1, so an unweighted pick counts once toward the set's minimum and
        // maximum.
        weight = json.optInt("Weight", 1);
        modifierOptionSets = OptionSet.parseJsonArray(json.optJSONArray("OptionSets"), storeInfo);
    }

    protected OptionSetModifier(Parcel in) {
        id = in.readString();
        name = in.readString();
        price = new Money((BigDecimal) in.readSerializable());
        tax = new Money((BigDecimal) in.readSerializable());
        selected = in.readInt() != 0;
        weight = in.readInt();
        // Must mirror the order of writeToParcel; price and tax travel as their BigDecimal values.
        modifierOptionSets = in.createTypedArrayList(OptionSet.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeSerializable(price.value);
        dest.writeSerializable(tax.value);
        dest.writeInt(selected ? 1 : 0);
        dest.writeInt(weight);
        dest.writeTypedList(modifierOptionSets);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OptionSetModifier> CREATOR = new Creator<OptionSetModifier>() {
        @Override
        public OptionSetModifier createFromParcel(Parcel in) {
            return new OptionSetModifier(in);
        }

        @Override
        public OptionSetModifier[] newArray(int size) {
            return new OptionSetModifier[size];
        }
    };
}
