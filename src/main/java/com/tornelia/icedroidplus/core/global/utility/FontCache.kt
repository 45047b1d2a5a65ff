/*
 * Caches typefaces in one process-wide map keyed by asset path; the lock makes concurrent first
 * requests load each font once.
 */
package com.tornelia.icedroidplus.core.global.utility

import android.content.Context
import android.graphics.Typeface

private val fontCache = HashMap<String, Typeface>()

/** A typeface from the app's assets, loaded once per name. */
fun getFontFromAssets(fontName: String, context: Context): Typeface = synchronized(fontCache) {
    fontCache.getOrPut(fontName) { Typeface.createFromAsset(context.assets, fontName) }
}
