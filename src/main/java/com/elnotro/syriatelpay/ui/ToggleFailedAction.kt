/*
 * Click handler that flips an operation's failed mark, keeps its status string in step, and saves
 * the copy through state.dao.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.OperationEntity

// Toggle failed action.
internal class ToggleFailedAction(
    private val op: OperationEntity,
    private val state: AppState
) : () -> Unit {
    override fun invoke() {
        val nowFailed = !op.failed
        state.io { state.dao.updateOperation(op.copy(failed = nowFailed, status = if (nowFailed) "FAILED" else "SUCCESS")) }
        // !op.failed equals nowFailed, since op is the unchanged original.
        state.showToast(if (!op.failed) "عُلّمت كفاشلة ولن تدخل في المجاميع" else "↩ أُلغي تعليم الفشل وعادت للمجاميع")
    }
}
