/*
 * Models an item's option set and its modifiers as a tree: each OptionSetModifier may hold further
 * OptionSets, and parsing, parceling, unpicking and pricing all recurse through both classes. Sets
 * are built from ICS JSON with the store's tax info, so modifier taxes are fixed at parse time.
 * clone gives a detached copy through a Parcel round trip, while copy shares the other set's
 * modifier list. getSelectedPrice adds up only the picked branches, and StoreItem's totals are
 * built from it.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.Money;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A choice to make on a store item (cooking, sides, extras...): the guest picks modifiers whose
 * weights add up to between minimumModifiers and maximumModifiers (0 = no maximum). A picked
 * modifier may open option sets of its own.
 */
public class OptionSet implements Parcelable {

    // ICS keys: OptionSetId, Name, MinimumModifiers, MaximumModifiers, Modifiers [OptionSetModifier]
    public String id;
    public String name;
    public int minimumModifiers;
    public int maximumModifiers;
    public List<OptionSetModifier> modifiers = new ArrayList<>();

    public OptionSet() {
    }

    OptionSet(JSONObject json, StoreInfo storeInfo) {
        id = json.optString("OptionSetId");
        name = json.optString("Name");
        minimumModifiers = json.optInt("MinimumModifiers");
        maximumModifiers = json.optInt("MaximumModifiers");
        JSONArray items = json.optJSONArray("Modifiers");
        // A missing Modifiers array leaves the list empty rather than failing.
        for (int i = 0; items != null && i < items.length(); i++) {
            modifiers.add(new OptionSetModifier(items.optJSONObject(i), storeInfo));
        }
    }

    protected OptionSet(Parcel in) {
        id = in.readString();
        name = in.readString();
        minimumModifiers = in.readInt();
        maximumModifiers = in.readInt();
        // Reads in exactly the order writeToParcel writes; a field added to one must be added to
        // the other at the same place.
        modifiers = in.createTypedArrayList(OptionSetModifier.CREATOR);
    }

    /**
     * The option sets of an item. Modifier prices without their own tax are taxed at the store's
     * rate. A body that is no list gives an empty list.
     */
    public static List<OptionSet> parseJsonList(String json, StoreType type, StoreInfo storeInfo) {
        try {
            // Any parse failure, including a body that is no list, is swallowed and gives an empty
            // immutable list, so callers must not add to the result.
            return parseJsonArray(GenericMenu.parseArray(json), storeInfo);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    static List<OptionSet> parseJsonArray(JSONArray array, StoreInfo storeInfo) {
        List<OptionSet> optionSets = new ArrayList<>();
        // A null array, as when a modifier has no OptionSets key, gives an empty list; this is
        // where the recursion stops at the leaves.
        for (int i = 0; array != null && i < array.length(); i++) {
            optionSets.add(new OptionSet(array.optJSONObject(i), storeInfo));
        }
        return optionSets;
    }

    /** A positive number telling this set apart, used as the id of the views that show it. */
    public int getIdHash() {
        // The mask clears the top four bits so the id is never negative: a hash of -1 (0xFFFFFFFF)
        // becomes 0x0FFFFFFF, which is 268435455. Two sets with the same id and name get the same
        // value.
        return (id + "/" + name).hashCode() & 0x0FFFFFFF;
    }

    /** A deep copy; with {@code unselect} nothing in it is picked. */
    public OptionSet clone(boolean unselect) {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            // Rewinding to position 0 after writing is needed, or createFromParcel would start
            // reading at the end.
            parcel.setDataPosition(0);
            OptionSet copy = CREATOR.createFromParcel(parcel);
            if (unselect) copy.unselectAllChildren();
            return copy;
        } finally {
            // The pooled Parcel is given back in finally, even when copying throws.
            parcel.recycle();
        }
    }

    /** Takes over the other set's values (and its picks). */
    public void copy(OptionSet other) {
        id = other.id;
        name = other.name;
        minimumModifiers = other.minimumModifiers;
        maximumModifiers = other.maximumModifiers;
        // The list itself is shared, not copied, so later picks made through either set show in
        // both.
        modifiers = other.modifiers;
    }

    /** Unpicks every modifier of this set and of the sets below it. */
    public void unselectAllChildren() {
        for (OptionSetModifier modifier : modifiers) {
            modifier.selected = false;
            for (OptionSet child : modifier.modifierOptionSets) {
                // Recurses into every child set, picked or not, so no stale pick survives deeper
                // down.
                child.unselectAllChildren();
            }
        }
    }

    /** The price of the picked modifiers, with those of the sets below them. */
    Money getSelectedPrice(boolean tax) {
        Money total = new Money();
        for (OptionSetModifier modifier : modifiers) {
            // Only picked modifiers count, and child sets are visited only below a picked
            // modifier. Example: a picked 2.00 modifier whose child has a picked 0.50 modifier and
            // an unpicked 1.00 one gives 2.50.
            if (modifier.selected) {
                // With tax true the modifiers' taxes are summed instead of their prices; add
                // returns the sum, which is stored back into the running total.
                total.value = total.add(tax ? modifier.tax : modifier.price);
                for (OptionSet child : modifier.modifierOptionSets) {
                    total.value = total.add(child.getSelectedPrice(tax));
                }
            }
        }
        return total;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(minimumModifiers);
        dest.writeInt(maximumModifiers);
        dest.writeTypedList(modifiers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OptionSet> CREATOR = new Creator<OptionSet>() {
        @Override
        public OptionSet createFromParcel(Parcel in) {
            return new OptionSet(in);
        }

        @Override
        public OptionSet[] newArray(int size) {
            return new OptionSet[size];
        }
    };
}
