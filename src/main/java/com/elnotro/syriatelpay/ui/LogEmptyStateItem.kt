/*
 * Renders the operations log's empty-state row, choosing one of two messages by reading the full
 * operations list held in ops.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.elnotro.syriatelpay.data.OperationEntity

// Empty state of the operations log; the text depends on whether any operation exists at all.
internal class LogEmptyStateItem(
    private val ops: State<List<OperationEntity>>
) {
    @Composable
    fun LazyItemScope.Content() {
        // An empty ops list means no operation exists yet; otherwise the search or filter removed
        // every match.
        EmptyState(
            "",
            if (ops.value.isEmpty())
                "لا توجد عمليات بعد.\nنفّذ أول تحويل من صفحة «دفع» وسيظهر هنا."
            else
                "لا توجد نتائج مطابقة للبحث/الفلتر.",
        )
    }
}
