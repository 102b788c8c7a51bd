/*
 * Writes text as UTF-8 to a content URI, then switches to the main dispatcher to show a success or
 * failure toast through AppState.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.use
import kotlin.text.Charsets

/**
 * يحفظ محتوى نصي إلى ملف عبر مزوّد المحتوى (SAF). عند الفشل يخطر المستخدم
 * بالطريقة المقترحة (نسخ كنص).
 */
internal suspend fun saveDocument(
    context: Context,
    uri: Uri,
    content: String,
    state: AppState,
    labelDone: String
) {
    try {
        context.contentResolver.openOutputStream(uri)?.use { out ->
            out.write(content.toByteArray(Charsets.UTF_8))
        } ?: error("no output stream")
        withContext(Dispatchers.Main) { state.showToast("تم حفظ $labelDone") }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            state.showToast("تعذّر حفظ الملف، جرّب النسخ كنص", true)
        }
    }
}
