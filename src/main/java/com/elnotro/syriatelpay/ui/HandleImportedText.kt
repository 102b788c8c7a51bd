/*
 * Rejects null or whitespace-only imported text with a toast; otherwise parses it through
 * handleImportText and stores both the result and the raw text.
 */
package com.elnotro.syriatelpay.ui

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
        { out -> state.setPendingImport(out); state.setPendingImportRaw(text) })
}
