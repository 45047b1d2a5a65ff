/*
 * Holds one announcement parsed from an ICS response and can travel in a Bundle or Intent as a
 * Parcelable. parseJson turns a list body into objects and also stores the result in the static
 * advertisings field, which other code reads without parsing again. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An announcement (advertising) shown on the home and idle screens. perUser counts the
 * impressions still left for this guest unless every impression is allowed.
 */
public class AdvertisingInfo implements Parcelable {

    /** The announcements of the last successful load. */
    public static List<AdvertisingInfo> advertisings = Collections.emptyList();

    // ICS keys: AdvertisingId, AdvertisingName, Title, Subtitle, AllImpressions, PerUser, ShouldDisplayOnDaydream, LinkUrl, FullImage, CtaText
    public String advertisingId;
    public String advertisingName;
    public String title;
    public String subtitle;
    public boolean allImpressions;
    public int perUser;
    public boolean shouldDisplayOnDaydream;
    public String linkUrl;
    public String fullImage;
    public String ctaText;

    public AdvertisingInfo() {
    }

    /** Parses the list and keeps it in {@link #advertisings}; a bad body gives an empty list. */
    public static List<AdvertisingInfo> parseJson(String json) {
        List<AdvertisingInfo> result = new ArrayList<>();
        try {
            // Uses GenericMenu's shared list unwrapping; a body it rejects jumps straight to the
            // catch.
            JSONArray array = GenericMenu.parseArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AdvertisingInfo ad = new AdvertisingInfo();
                // Missing keys give defaults rather than errors: empty text, 0 for PerUser and
                // false for the flags. A JSON null in a text key comes back as the text "null".
                ad.advertisingId = item.optString("AdvertisingId");
                ad.advertisingName = item.optString("AdvertisingName");
                ad.title = item.optString("Title");
                ad.subtitle = item.optString("Subtitle");
                ad.allImpressions = item.optBoolean("AllImpressions");
                ad.perUser = item.optInt("PerUser");
                ad.shouldDisplayOnDaydream = item.optBoolean("ShouldDisplayOnDaydream");
                ad.linkUrl = item.optString("LinkUrl");
                ad.fullImage = item.optString("FullImage");
                ad.ctaText = item.optString("CtaText");
                result.add(ad);
            }
        } catch (Exception e) {
            // All or nothing: if the third of three entries is not an object, the two already
            // parsed are dropped as well, and the empty list replaces advertisings too.
            result.clear();
        }
        // Replaced on every call, so readers see the latest parse; the field is reassigned, never
        // changed in place.
        advertisings = result;
        return result;
    }

    protected AdvertisingInfo(Parcel in) {
        advertisingId = in.readString();
        advertisingName = in.readString();
        title = in.readString();
        subtitle = in.readString();
        // Reads must follow writeToParcel field by field; booleans travel as ints, with non-zero
        // meaning true.
        allImpressions = in.readInt() != 0;
        perUser = in.readInt();
        shouldDisplayOnDaydream = in.readInt() != 0;
        linkUrl = in.readString();
        fullImage = in.readString();
        ctaText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(advertisingId);
        dest.writeString(advertisingName);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeInt(allImpressions ? 1 : 0);
        dest.writeInt(perUser);
        dest.writeInt(shouldDisplayOnDaydream ? 1 : 0);
        dest.writeString(linkUrl);
        dest.writeString(fullImage);
        dest.writeString(ctaText);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this public static CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<AdvertisingInfo> CREATOR = new Creator<AdvertisingInfo>() {
        @Override
        public AdvertisingInfo createFromParcel(Parcel in) {
            return new AdvertisingInfo(in);
        }

        @Override
        public AdvertisingInfo[] newArray(int size) {
            return new AdvertisingInfo[size];
        }
    };
}
