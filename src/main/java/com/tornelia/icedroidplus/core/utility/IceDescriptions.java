package com.tornelia.icedroidplus.core.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen texts the property server sends in the guest's language, by group (and sub group) and
 * key; IDNodes lists the names. With the developer setting "debug ICE descriptions" on, the key
 * path is shown in place of the text.
 */
public class IceDescriptions {

    public static final String URL = "WSSystemFunction.asmx/getICEDescriptions";

    private static final Map<String, String> sDescriptions = new ConcurrentHashMap<>();
    private static SharedPreferences sCache;
    private static final List<OnIceDescriptionsLoadedListener> sListeners = new CopyOnWriteArrayList<>();

    /** Told (on the loading thread) each time a language's texts were loaded. */
    public interface OnIceDescriptionsLoadedListener {
        void onIceDescriptionsLoaded();
    }

    public static void addOnIceDescriptionLoadedListener(OnIceDescriptionsLoadedListener listener) {
        sListeners.add(listener);
    }

    public static void removeOnIceDescriptionLoadedListener(OnIceDescriptionsLoadedListener listener) {
        sListeners.remove(listener);
    }

    /** Keeps the texts in SharedPreferences too, so that a start shows the last loaded texts at once. */
    public static void initSharedPrefsCache(Context context) {
        sCache = context.getSharedPreferences("IceDescriptions", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : sCache.getAll().entrySet()) {
            sDescriptions.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /** The text under group/key, or "" when the server sent none. */
    public static String get(String group, String key) {
        return lookup(group + "/" + key);
    }

    /** As {@link #get(String, String)}; with a context, the texts kept from the last start are read first if not yet. */
    public static String get(Context context, String group, String key) {
        if (sCache == null && context != null) {
            initSharedPrefsCache(context.getApplicationContext());
        }
        return get(group, key);
    }

    private static String lookup(String path) {
        if (GlobalSettings.getInstance().debugICEDescriptions()) {
            return path;
        }
        String value = sDescriptions.get(path);
        return value != null ? value : "";
    }

    /**
     * Loads the texts of one language from the property server, replacing the ones held.
     *
     * @return false when the server did not answer with texts
     */
    public static boolean loadICEDescriptions(Context context, String languageId) throws JSONException {
        JSONBuilder body = new JSONBuilder();
        body.addField("languageId", languageId);
        ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + URL, body.toString());
        if (!response.success() || Utility.isStringNullOrEmpty(response.mResponse)) {
            return false;
        }
        Map<String, String> loaded = new HashMap<>();
        flatten("", new JSONObject(response.mResponse), loaded);
        sDescriptions.keySet().retainAll(loaded.keySet());
        sDescriptions.putAll(loaded);
        if (sCache != null) {
            SharedPreferences.Editor editor = sCache.edit().clear();
            for (Map.Entry<String, String> entry : loaded.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            editor.apply();
        }
        for (OnIceDescriptionsLoadedListener listener : sListeners) {
            listener.onIceDescriptionsLoaded();
        }
        return true;
    }

    /** {"group": {"key": "text"}} or {"group": {"sub": {"key": "text"}}} into "group/key" and "group/sub/key". */
    private static void flatten(String prefix, JSONObject json, Map<String, String> into) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                flatten(prefix + key + "/", (JSONObject) value, into);
            } else {
                into.put(prefix + key, String.valueOf(value));
            }
        }
    }
}
