/*
 * Wraps HtmlCompat in legacy mode and treats null as empty text, so callers always get a Spanned.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

/**
 * Turns the HTML the property server sends (markup and entities) into styled text.
 */
public class IceHtmlRenderer {

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }
}
