/*
 * Builds the save button for the category editor. On click it turns the units and price text into
 * balance and money amounts, rejects either one at zero or below, and then rejects a price that
 * another category already has. Only when both checks pass does it hand saveCategory to
 * state.io, show a toast and clear the adding and editing states, which the caller owns.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.parseNum
import com.elnotro.syriatelpay.data.CategoryEntity

class CategoriesSaveButtonContent(
    private val state: AppState,
    private val unitsState: MutableState<String>,
    private val priceState: MutableState<String>,
    private val cats: List<CategoryEntity>,
    private val existing: CategoryEntity?,
    private val kind: String,
    private val buyState: MutableState<String>,
    private val carrierState: MutableState<Carrier>,
    private val addingState: MutableState<Boolean>,
    private val editingState: MutableState<CategoryEntity?>,
) {
    @Composable
    operator fun invoke() {
        Button(onClick = {
            val units = state.balanceFromInput(parseNum(unitsState.value))
            val price = state.moneyFromInput(parseNum(priceState.value))
            if (units <= 0 || price <= 0) {
                state.showToast("أدخل وحدات وسعراً أكبر من صفر", true)
            } else {
                // Skipping existing's id lets an edited category keep its own price; when adding,
                // existing is null, so -1 is compared instead.
                val dup = cats.any { it.price == price && it.id != (existing?.id ?: -1) }
                if (dup) {
                    state.showToast("توجد فئة بنفس السعر ${state.moneyPlain(price)} أصلاً", true)
                } else {
                    state.io { saveCategory(existing, state, kind, price, units, carrierState, buyState) }
                    state.showToast("تم حفظ الفئة")
                    addingState.value = false
                    editingState.value = null
                }
            }
        }) {
            Text("حفظ")
        }
    }
}
