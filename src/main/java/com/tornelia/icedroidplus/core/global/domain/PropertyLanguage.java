/*
 * Singleton that holds the property's languages and the default language. load posts to the
 * server, parses the array and replaces the list and default together. getLanguageId returns the
 * guest's cached choice or the default, and getLanguageCode maps that id to its code through
 * findById. Before load, the list is empty and the default is null.
 */
package com.tornelia.icedroidplus.core.global.domain;

import android.content.Context;

import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The languages the property offers (the singleton holds the list), each a {@link PropertyLanguage}.
 * The guest's choice is kept in IceCache under "language"; without one the property's default
 * language is used.
 */
public class PropertyLanguage extends Language {

    private static final PropertyLanguage sInstance = new PropertyLanguage();

    /**
     * Empty until load succeeds, so lookups before then find nothing.
     */
    private List<PropertyLanguage> mLanguages = Collections.emptyList();
    private String mDefaultId;

    public static PropertyLanguage getInstance() {
        return sInstance;
    }

    /** Loads the list from the property server (keys LanguageId, LanguageCode, DisplayName, Flag, IsDefault). */
    public void load(Context context, String url) throws JSONException {
        ServiceResponse response = Utility.post(url, "{}");
        // A failed response throws with the server's error, and the previous list stays in place.
        if (!response.success()) {
            throw new IllegalStateException("Languages not loaded: " + response.mError);
        }
        JSONArray array = new JSONArray(response.mResponse);
        List<PropertyLanguage> languages = new ArrayList<>(array.length());
        String defaultId = null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            PropertyLanguage language = new PropertyLanguage();
            language.mId = item.optString("LanguageId");
            language.mCode = item.optString("LanguageCode");
            language.mDisplayName = item.optString("DisplayName");
            language.mFlag = item.optString("Flag");
            // The first entry is the default unless an entry has IsDefault true. With three
            // entries and only the second flagged, the second wins; if several are flagged, the
            // last one flagged wins.
            if (defaultId == null || item.optBoolean("IsDefault")) {
                defaultId = language.mId;
            }
            languages.add(language);
        }
        // Assigned only after the whole array parsed, so a JSONException part way leaves the old
        // list and default.
        mLanguages = languages;
        mDefaultId = defaultId;
    }

    public String getLanguageId(Context context) {
        // A cached "language" entry wins; otherwise it falls back to the default, which is null
        // before load.
        return IceCache.get(context, "language", mDefaultId);
    }

    public String getLanguageCode(Context context) {
        PropertyLanguage language = findById(getLanguageId(context));
        // Null when the id matches no loaded language, for example before load.
        return language != null ? language.mCode : null;
    }

    /** How many languages the property offers. */
    public int getCount() {
        return mLanguages.size();
    }

    /** The property's languages, in the server's order. */
    public List<PropertyLanguage> getLanguages() {
        return mLanguages;
    }

    /** @return the language with this id, or null */
    public PropertyLanguage findById(String id) {
        for (PropertyLanguage language : mLanguages) {
            // mId comes from optString and is never null, so a null id simply matches nothing.
            if (language.mId.equals(id)) {
                return language;
            }
        }
        return null;
    }
}
