/*
 * A click handler that puts its operation into a shared MutableState, so composables that read
 * that state recompose.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.data.OperationEntity

internal class SummaryOperationClick(
    private val op: OperationEntity,
    private val summaryOf: MutableState<OperationEntity?>
) :
    (() ->
        Unit)
{
  override fun invoke() {
    summaryOf.value = op
  }
}
