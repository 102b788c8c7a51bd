/*
 * Shows a section heading in a lazy list item, with the number of operations passed in shown in
 * parentheses.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elnotro.syriatelpay.data.OperationEntity

@Composable
internal fun LazyItemScope.OperationsSectionTitle(myOps: List<OperationEntity>) {
  SectionTitle("كل العمليات (${myOps.size})")
}
