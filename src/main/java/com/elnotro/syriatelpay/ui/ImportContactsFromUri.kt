/*
 * Reads a picked contact URI into number and name fields. Every cursor row becomes a (number,
 * name) pair for parseContactRows. It then switches to the main dispatcher, where it either fills
 * the fields through customerEditDialogApplyContact or shows an error toast.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.core.parseContactRows
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** يقرأ جهة الاتصال المختارة ويملأ حقلي الاسم والرقم منها، أو ينبّه إن لم يوجد رقم صالح. */
internal suspend fun importContactsFromUri(context: Context, uri: Uri, state: AppState, name: MutableState<String>, tel: MutableState<String>) {
    val parsed = try {
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val rows = ArrayList<Pair<String?, String?>>()
            // Prefers column data1 and falls back to number; if either column is missing, its
            // entries are null instead of failing.
            val numIdx = listOf("data1", "number").map { c.getColumnIndex(it) }.firstOrNull { it >= 0 }
            val nameIdx = c.getColumnIndex("display_name").takeIf { it >= 0 }
            while (c.moveToNext()) rows.add(numIdx?.let { c.getString(it) } to nameIdx?.let { c.getString(it) })
            parseContactRows(rows)
        }
    } catch (e: Exception) {
        // تعذّر القراءة يُعامل كعدم وجود رقم صالح
        null
    }
    // A null cursor, a thrown exception or a null parse result all end in the same toast.
    withContext(Dispatchers.Main) {
        if (parsed != null) {
            customerEditDialogApplyContact(state, name, tel, parsed)
        } else state.showToast("الرقم المختار مو رقم سوري صالح", true)
    }
}
