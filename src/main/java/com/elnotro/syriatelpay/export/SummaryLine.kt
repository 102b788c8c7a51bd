/*
 * Holds one labelled summary entry with display text and optional emphasis, and builds the summary
 * lines of an operations report and of a customer statement. Failed operations count nowhere, and
 * amounts are shown in Exporter.scale; rawValue is the plain number for spreadsheets.
 */
package com.elnotro.syriatelpay.export

import com.elnotro.syriatelpay.core.fmtBalanceOld
import com.elnotro.syriatelpay.core.fmtMoneyOld
import com.elnotro.syriatelpay.core.moneyFromOld
import com.elnotro.syriatelpay.core.plainNum
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity

internal data class SummaryLine(
    val label: String,
    val value: String,
    val rawValue: String,
    val emphasis: Boolean = false,
)

private fun moneyLine(label: String, vOld: Double, emphasis: Boolean = false) =
    SummaryLine(label, fmtMoneyOld(vOld, Exporter.scale), plainNum(moneyFromOld(vOld, Exporter.scale)), emphasis)

/** Count, units, debt and the total price of the operations that did not fail. */
internal fun opsSummaryLines(ops: List<OperationEntity>): List<SummaryLine> {
    val ok = ops.filter { !it.failed }
    val units = ok.sumOf { it.units }
    return listOf(
        SummaryLine("عدد العمليات", ok.size.toString(), ok.size.toString()),
        SummaryLine("مجموع الوحدات", fmtBalanceOld(units, Exporter.scale), plainNum(moneyFromOld(units, Exporter.scale))),
        moneyLine("منها دين", ok.filter { it.debt }.sumOf { it.price }),
        moneyLine("الإجمالي", ok.sumOf { it.price }, emphasis = true),
    )
}

/**
 * What the customer owes, as the customer list computes it: opening balance plus debt
 * operations, minus payments, plus purchases. Opening and purchase lines appear only when set.
 */
internal fun statementSummaryLines(
    customer: CustomerEntity,
    ops: List<OperationEntity>,
    payments: List<PaymentEntity>,
): List<SummaryLine> {
    val ok = ops.filter { !it.failed }
    val debt = ok.filter { it.debt }.sumOf { it.price }
    val paid = payments.filter { !it.isPurchase }.sumOf { it.amount }
    val purchases = payments.filter { it.isPurchase }.sumOf { it.amount }
    return buildList {
        add(SummaryLine("عدد العمليات", ok.size.toString(), ok.size.toString()))
        add(moneyLine("مجموع العمليات", ok.sumOf { it.price }))
        add(moneyLine("منها دين", debt))
        if (customer.openingBalance != 0.0) add(moneyLine("رصيد سابق", customer.openingBalance))
        add(moneyLine("المدفوع", paid))
        if (purchases > 0.0) add(moneyLine("المشتريات", purchases))
        add(moneyLine("الرصيد المتبقي", customer.openingBalance + debt - paid + purchases, emphasis = true))
    }
}
