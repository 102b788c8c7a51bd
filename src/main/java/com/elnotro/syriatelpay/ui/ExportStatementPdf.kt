/*
 * Builds a customer's statement PDF through Exporter and opens a share action for it, or shows an
 * error toast if anything fails. Building runs in the caller's coroutine context, and only the
 * share and the toast switch to the main dispatcher.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import com.elnotro.syriatelpay.export.Exporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportStatementPdf(
  context: Context,
  customer: CustomerEntity,
  myOps: List<OperationEntity>,
  myPays: List<PaymentEntity>,
  state: AppState,
) {
  try {
    // A blank store name, including one of only spaces, is passed on as null.
    val pdfFile = Exporter.statementPdf(
      context = context,
      customer = customer,
      ops = myOps,
      payments = myPays,
      storeName = state.settings.storeName.ifBlank { null },
      currencyScale = state.currencyScale,
    )
    /*
     * Suspend callback that takes a coroutine scope and passes the given file to Exporter.shareFile as
     * application/pdf with a fixed title.
     */
    withContext(Dispatchers.Main) {
      Exporter.shareFile(context, pdfFile, "application/pdf", "كشف حساب PDF")
    }
  } catch (err: Throwable) {
    /*
     * Suspend callback that shows a fixed toast through AppState, with its second argument set to
     * true.
     */
    withContext(Dispatchers.Main) { state.showToast("تعذّر إنشاء كشف PDF", true) }
  }
}
