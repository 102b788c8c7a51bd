/*
 * Rejects null or whitespace-only imported text with a toast; otherwise parses it through
 * handleImportText and stores both the result and the raw text.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.ParsedImport
import com.elnotro.syriatelpay.core.parseImport

/**
 * يمرّر النص المستورد إلى handleImportText ويحفظ نتيجة التحليل مع النص الخام،
 * أو يعرض رسالة خطأ إن كان النص فارغاً أو تعذّرت قراءته.
 */
internal fun handleImportedText(text: String?, state: AppState, kind: String) {
    if (text.isNullOrBlank()) {
        state.showToast("تعذّرت قراءة الملف أو الملف فاضي. جرّب لصق النص", true, 5000)
        return
    }
    handleImportText(state, text, kind,
        { out -> state.pendingImport = out; state.pendingImportRaw = text })
}

/** يحلّل النص بحسب النوع المطلوب، وينبّه إن لم يوجد فيه شيء يُستورد. */
internal fun handleImportText(state: AppState, text: String, kind: String, onParsed: (ParsedImport) -> Unit) {
    val parsed = parseImport(text, kind)
    if (parsed.customers.isEmpty() && parsed.logs.isEmpty() && parsed.categories == null) {
        state.showToast("ما لقيت بيانات صالحة للاستيراد بهالملف", true, 5000)
        return
    }
    onParsed(parsed)
}
