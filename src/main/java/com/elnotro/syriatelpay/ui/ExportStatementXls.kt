/*
 * Builds a customer's statement as a string, writes it as UTF-8 bytes to a cache file with an .xls
 * name, and shares that file under the Excel MIME type. A failure in building, writing or sharing
 * shows an error toast on the main thread.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import com.elnotro.syriatelpay.export.Exporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportStatementXls(
  context: Context,
  customer: CustomerEntity,
  myOps: List<OperationEntity>,
  myPays: List<PaymentEntity>,
  state: AppState,
) {
  try {
    // When the customer's name is blank, the file name uses tel instead.
    val name = "كشف-حساب-${customer.name.ifBlank { customer.tel }}.xls"
    val xml = Exporter.statementXls(customer, myOps, myPays, state.currencyScale)
    val file = Exporter.writeCacheFile(context, name, xml.toByteArray(Charsets.UTF_8))
    withContext(Dispatchers.Main) {
      Exporter.shareFile(context, file, "application/vnd.ms-excel", "كشف حساب Excel")
    }
  } catch (err: Throwable) {
    withContext(Dispatchers.Main) { state.showToast("تعذّر إنشاء كشف Excel", true) }
  }
}
