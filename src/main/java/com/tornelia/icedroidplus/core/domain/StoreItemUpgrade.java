/*
 * One upgrade of a store item, read from ICS JSON with the store's tax info and parceled for the
 * cart. When it is picked, its price and tax replace the item's own in StoreItem's totals.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.domain.Money;

import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * A bigger or better version of a store item (e.g. express laundry) whose price replaces the item's.
 */
public class StoreItemUpgrade implements Parcelable {

    // ICS keys: UpgradeId, Name, Price
    public String id;
    public String name;
    public Money price;
    public Money tax;
    public boolean selected;

    StoreItemUpgrade(JSONObject json, StoreInfo storeInfo) {
        id = json.optString("UpgradeId");
        name = json.optString("Name");
        // A missing Price reads as zero.
        price = new Money(json.optString("Price", "0"));
        // The tax always comes from the store's rate, since no Tax key is read here.
        tax = StoreItem.taxOf(price, storeInfo);
    }

    protected StoreItemUpgrade(Parcel in) {
        id = in.readString();
        name = in.readString();
        price = new Money((BigDecimal) in.readSerializable());
        tax = new Money((BigDecimal) in.readSerializable());
        // selected is never read from JSON, so a parsed upgrade starts unpicked and only a Parcel
        // carries a pick.
        selected = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeSerializable(price.value);
        dest.writeSerializable(tax.value);
        dest.writeInt(selected ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StoreItemUpgrade> CREATOR = new Creator<StoreItemUpgrade>() {
        @Override
        public StoreItemUpgrade createFromParcel(Parcel in) {
            return new StoreItemUpgrade(in);
        }

        @Override
        public StoreItemUpgrade[] newArray(int size) {
            return new StoreItemUpgrade[size];
        }
    };
}
