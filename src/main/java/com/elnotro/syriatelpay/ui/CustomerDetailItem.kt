/*
 * Renders one customer's detail block inside a lazy list: a key/value grid of statistics computed
 * from the customer's operations, the opening balance and remaining debt, then three rows of
 * action buttons. The class's composable `invoke` takes the lazy-item scope, so the page's list
 * calls an instance inside one item, and `invoke` does all the drawing. Everything
 * it shows comes from constructor values computed by the caller. The payment, edit and delete
 * buttons only change the `MutableState` flags they were given, so whoever owns those states
 * decides what appears next.
 */
package com.elnotro.syriatelpay.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.core.fmt
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import com.elnotro.syriatelpay.export.Exporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Customer detail item: statistics grid followed by action rows (transfer, call, copy, payment, edit, export, delete).

class CustomerDetailItem(
    private val myOps: List<OperationEntity>,
    private val state: AppState,
    private val okOps: List<OperationEntity>,
    private val topCat: Map.Entry<Double, List<Triple<Double, Double, Int>>>?,
    private val customer: CustomerEntity,
    private val balance: Double,
    private val now: Long,
    private val dayMs: Long,
    private val onTransferTo: () -> Unit,
    private val context: android.content.Context,
    private val addPayment: MutableState<String?>,
    private val editing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val myPays: List<PaymentEntity>,
    private val confirmDelete: MutableState<Boolean>
) {
    /**
     * The lazy-item scope in `itemScope` goes unused; it only ties the call to a lazy item.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Sums, the average and the time windows use `okOps`, while the count and first/last dates
        // use `myOps`. A null `ts` counts as 0 in the time filters, so that operation never falls
        // in today or the last 30 days. For the first-operation pick it counts as
        // `Long.MAX_VALUE`, which sorts it last. The average returns 0.0 on an empty list instead
        // of dividing by zero. A null net profit shows a prompt instead of an amount.
        KvGrid(
            listOf(
                "عدد العمليات" to fmt(myOps.size.toDouble()),
                "مجموع المبلغ" to state.money(okOps.sumOf { it.price }),
                "مجموع الوحدات" to state.unitsText(okOps.sumOf { it.units }),
                "المتوسط" to state.money(if (okOps.isEmpty()) 0.0 else okOps.sumOf { it.price } / okOps.size),
                "اليوم" to state.money(okOps.filter { (it.ts ?: 0L) > now - dayMs }.sumOf { it.price }),
                "آخر 30 يوم" to state.money(okOps.filter { (it.ts ?: 0L) > now - 30 * dayMs }.sumOf { it.price }),
                "أول عملية" to (myOps.minByOrNull { it.ts ?: Long.MAX_VALUE }?.dateStr ?: "—"),
                "آخر عملية" to (myOps.maxByOrNull { it.ts ?: 0L }?.dateStr ?: "—"),
                "الأكثر استخداماً" to (topCat?.let { "${fmt(it.key)} × ${it.value.sumOf { c -> c.third }}" } ?: "—"),
                "صافي الربح منه" to (state.profitTotals(okOps).net?.let { state.money(it) } ?: "أدخل كلفة الشراء")
            )
        )
        // The opening balance line appears for any nonzero value, negative included.
        if (customer.openingBalance != 0.0) Text("رصيد سابق: ${state.money(customer.openingBalance)}", fontSize = 12.sp)
        // The 0.001 threshold hides leftover floating-point residue: a balance of 0.0004 shows
        // nothing, while 0.01 shows the amber debt line.
        if (balance > 0.001) Text(
            "الدين المتبقي: ${state.money(balance)}",
            color = WarningAmber,
            fontWeight = FontWeight.ExtraBold
        )

        Spacer(Modifier.height(8.dp))
        // Each button sits in an equal-weight box, so every row splits its width evenly among its
        // buttons.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { PrimaryButton("تحويل") { onTransferTo() } }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                SecondaryButton("اتصال") { dialCustomer(context, customer, state) }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                SecondaryButton("نسخ الرقم") { copyCustomerNumber(context, customer, state) }
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Both buttons open the same dialog, and the string they store selects its
            // title, text and write path.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The string value acts as a mode marker for whoever observes `addPayment`; null
                // presumably means no payment entry is open.
                SecondaryButton("دفع جزء من الدين") { addPayment.value = "PAYMENT" }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                SecondaryButton("تسجيل شراء") { addPayment.value = "PURCHASE" }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { SecondaryButton("تعديل") { editing.value = true } }
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Both exports run on the IO dispatcher in the caller's scope, keeping file work
                // off the main thread.
                SecondaryButton("كشف PDF") { scope.launch(Dispatchers.IO) { exportStatementPdf(context, customer, myOps, myPays, state) } }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                SecondaryButton("كشف Excel") { scope.launch(Dispatchers.IO) { exportStatementXls(context, customer, myOps, myPays, state) } }
            }
            // Deleting only asks for confirmation here. The delete itself happens in the
            // ConfirmDialog callback.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { SecondaryButton("حذف") { confirmDelete.value = true } }
        }

    }

    /**
     * `ACTION_DIAL` opens the dialer with the number filled in but places no call, so no call
     * permission is needed.
     */
    private fun dialCustomer(context: android.content.Context, entity: CustomerEntity, state: AppState) {
        try {
            // If no activity can handle the dial intent, `startActivity` throws; the catch turns
            // that into a toast instead of a crash.
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${entity.tel}")))
        } catch (e: Exception) {
            state.showToast(
                "تعذّر فتح تطبيق الهاتف", true
            )
        }
    }

    /**
     * Copies the customer's `tel` to the clipboard and then confirms with a toast; the toast is
     * shown no matter what the copy did.
     */
    private fun copyCustomerNumber(context: android.content.Context, entity: CustomerEntity, state: AppState) {
        Exporter.copyToClipboard(
            context, "رقم", entity.tel
        )
        state.showToast("تم نسخ الرقم")
    }

}
