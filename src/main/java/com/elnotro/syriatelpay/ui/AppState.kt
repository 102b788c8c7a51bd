/*
 * Parses a JSON array of items, converts each numeric "p" price from the legacy Syriatel value to
 * the old one, and writes the array back as a string.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.plainNum
import com.elnotro.syriatelpay.core.syriatelLegacyToOld
import org.json.JSONArray

/** Converts each item's price "p" from the legacy Syriatel value to the old one.
 *  Blank or unparsable input is returned unchanged. */
internal fun convertItemsJsonToOld(itemsJson: String?): String? {
    if (itemsJson.isNullOrBlank()) return itemsJson
    return try {
        val arr = JSONArray(itemsJson)
        for (i in 0 until arr.length()) {
            // Entries that aren't objects, and items whose "p" isn't a number, are left untouched.
            val obj = arr.optJSONObject(i) ?: continue
            val p = obj.optString("p").toDoubleOrNull() ?: continue
            obj.put("p", plainNum(syriatelLegacyToOld(p)))
        }
        // The objects were changed in place, so serializing arr carries the new prices.
        arr.toString()
    } catch (e: Exception) { itemsJson }
}
