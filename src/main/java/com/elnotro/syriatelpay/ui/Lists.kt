/*
 * Lets the user browse and manage the stored price categories for one carrier, split into a
 * prepaid tab and, when enabled, a postpaid tab. Local remembered state drives everything: the
 * chosen tab picks a kind code ("UNITS" or "BILLS"), which with the carrier selects the list from
 * AppState, while editMode switches rows between opening a category and editing it. The add/edit
 * dialog, the delete confirmation and the restore-defaults confirmation are all shown by flags set
 * from the list. All writes go through state.io to AppDao (state.dao), and a toast is raised after each
 * one.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.data.CategoryEntity

@Composable
fun CategoriesScreen(state: AppState, hasPostpaid: Boolean  = false, onTapCategory: (Carrier, String,CategoryEntity) -> Unit) {
    // Seeded from state.carrier on first composition; afterwards only the header's carrier
    // selector changes it. The holders are handed to the header, the rows and the dialog buttons.
    val carrierState = remember { mutableStateOf(state.carrier) }
    var carrier by carrierState
    val kindIdx = remember { mutableIntStateOf(0) }
    var tabIdx by kindIdx
    val editModeState = remember { mutableStateOf(false) }
    var editMode by editModeState
    // Holds the category being edited; null means the dialog, if open, creates a new one.
    val createForState = remember { mutableStateOf<CategoryEntity?>(null) }
    var createFor by createForState
    val showAddState = remember { mutableStateOf(false) }
    var showAdd by showAddState
    val restoreState = remember { mutableStateOf(false) }
    var restoreConfirm by restoreState
    // Read so the screen recomposes when the app state ticks or the stored categories change
    // (catsFor below reads the flow's current value, which by itself subscribes to nothing).
    state.uiTick; state.categories.collectAsState().value
    // Each tab pairs a stored kind code with its visible label, so the label list and the code
    // lookup always share indexes.
    val tabs = buildList {
        add("UNITS" to "مسبق الدفع")
        if (hasPostpaid || state.showSection("postpaid")) add("BILLS" to "لاحق الدفع")
    }
    // Clamped because the postpaid tab can disappear while tabIdx still points at it; for example,
    // tabIdx 1 with a single tab resolves to index 0, "UNITS".
    val currentKind = tabs[tabIdx.coerceIn(0, tabs.lastIndex)].first
    val list = state.catsFor(carrier, currentKind)

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item("title") {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("إدارة الفئات", Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 18.sp, color = MaterialTheme.colorScheme.primary)
                // Toggles edit mode; the icon shows a check while editing to mark the way out.
                FilledTonalIconButton(onClick = { editMode = !editMode }) {
                    Icon(
                        if (editMode) Icons.Filled.Check else Icons.Filled.Edit,
                        contentDescription = null
                    )
                }
            }
        }
        // The header's carrier and kind selectors write the same holders this screen reads; the
        // kind index it reports is the one used to look up the kind code.
        item("header") { CategoriesScreenItem(false, state, tabs, carrierState, kindIdx, list, editModeState, restoreState).invoke(this) }
        item("toggle") {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (editMode) {
                    // Clearing createFor first makes sure the dialog opens in create mode, not
                    // with a previously edited category.
                    TextButton(onClick = { createFor = null; showAdd = true }) {
                        Icon(Icons.Filled.Add, null)
                        Spacer(Modifier.width(4.dp))
                        Text("فئة جديدة", fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        // Cards in rows of three: a tap in edit mode opens the editor, otherwise it pays the category.
        CategoryRowsItem(list, onTapCategory, currentKind, carrierState, editModeState, createForState, state)

        item("smart-hint") {
            // The item is always emitted, but it stays empty unless the carrier is SYRIATEL.
            if(carrier == Carrier.SYRIATEL){
                Text(
                    "تنويه",
                    Modifier.fillMaxWidth().padding(vertical = 8.dp, horizontal = 4.dp),
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
        item("bottom") {
            OutlinedButton(
                onClick = { restoreConfirm = true },
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
            ) {
                Icon(Icons.Filled.Info, null)
                Spacer(Modifier.width(6.dp))
                Text("استعادة الفئات الافتراضية")
            }
        }
    }

    // Either flag opens the dialog; the edit tap sets only createFor, the create button only showAdd.
    if (showAdd || createFor != null) {
        val base = createFor
        // Keyed on base, so switching to another category, or to create mode, refills the fields;
        // create mode starts with empty text.
        val units = remember(base) { mutableStateOf(base?.let { state.balanceInput(it.units) } ?: "") }
        val price = remember(base) { mutableStateOf(base?.let { state.moneyInput(it.price) } ?: "") }
        // A stored buy price of zero or less shows as an empty field, not as "0".
        val buy = remember(base) { mutableStateOf(base?.let{ if(it.buyPrice > 0) state.moneyInput(it.buyPrice) else "" } ?: "") }
        val confirmDeleteState = remember { mutableStateOf(false) }
        var confirmDelete by confirmDeleteState
        AlertDialog(
            onDismissRequest = { showAdd = false; createFor = null },
            // Save converts the typed units and price from the display scale and refuses a price
            // another category of this list already has; a new category takes the carrier and
            // the current kind, an edit keeps the entity's id.
            confirmButton = { CategoriesSaveButtonContent(state, units, price, list, base, currentKind, buy, carrierState, showAddState, createForState)() },
            // Delete is offered only when editing, because a new category has nothing stored to
            // remove.
            dismissButton = { CategoriesRowContent(base, confirmDeleteState, showAddState, createForState)() },
            title = { Text(if (base == null) "فئة جديدة" else "تعديل فئة") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // All three fields use a decimal keyboard and put the currency label from
                    // state into their titles.
                    AppField(
                        units.value,
                        { units.value = it },
                        "الرصيد (" + state.currencyLabel + ")",
                        keyboardType = KeyboardType.Decimal
                    )
                    AppField(
                        price.value,
                        { price.value = it },
                        "السعر (" + state.currencyLabel + ")",
                        keyboardType = KeyboardType.Decimal
                    )
                    AppField(
                        buy.value,
                        { buy.value = it },
                        "كلفة شراء هالفئة (" + state.currencyLabel + ")",
                        keyboardType = KeyboardType.Decimal
                    )

                }
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = MaterialTheme.colorScheme.surface,
        )
        // The confirmation text names the category by its stored units and price, not by the
        // values typed in the fields.
        if (confirmDelete && base != null) ConfirmDialog(
            "حذف الفئة",
            "حذف فئة ${state.unitsText(base.units)} بسعر ${state.moneyPlain(base.price)}؟",
            "حذف",
            {
                // Deletes the stored entity captured when the dialog opened, then clears
                // createFor.
                state.io(CategoriesDeleteAction(state, base))
                state.showToast("تم حذف الفئة")
                createFor = null
            },
            { confirmDelete = false })
    }
    // Restore works on only the current carrier and tab; the message names that carrier and the
    // tab label.
    if (restoreConfirm) ConfirmDialog(
        "استعادة الفئات الافتراضية",
        "سيتم استبدال فئات ${if (carrier == Carrier.MTN) "MTN" else "سيريتل"} (${tabs[tabIdx.coerceIn(0, tabs.lastIndex)].second}) بالفئات الافتراضية. تعديلاتك على هذه الفئات ستضيع.",
        "↩ استعادة",
        {
            // Replaces every category of this carrier and kind with the default seeds, so any
            // custom or edited entries of that kind are dropped.
            state.io(CategoriesResetAction(state, currentKind, carrierState))
            state.showToast("تمت الاستعادة")
        },
        { restoreConfirm = false })
}
