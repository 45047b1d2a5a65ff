package com.tornelia.icedroidplus.core.utility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The screen texts the property server sends, by group and key (IDNodes lists the names).
 */
public class IceDescriptions {

    private static final Map<String, String> sDescriptions = new ConcurrentHashMap<>();

    /** The text under group/key, or "" when the server sent none. */
    public static String get(String group, String key) {
        String value = sDescriptions.get(group + "/" + key);
        return value != null ? value : "";
    }
}
