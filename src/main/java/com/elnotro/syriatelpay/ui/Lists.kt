/*
 * Lets the user browse and manage the stored price categories for one carrier, split into a
 * prepaid tab and, when enabled, a postpaid tab. Local remembered state drives everything: the
 * chosen tab picks a kind code ("UNITS" or "BILLS"), which with the carrier selects the list from
 * AppState, while editMode switches rows between opening a category and editing it. The add/edit
 * dialog, the delete confirmation and the restore-defaults confirmation are all shown by flags set
 * from the list. All writes go through state.io to CategoryDao, and a toast is raised after each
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
    // Seeded from state.carrier only on first composition; nothing in this screen changes it
    // afterwards, so it stays fixed for the life of this composition.
    var carrier by remember { mutableStateOf(state.carrier) }
    var tabIdx by remember { mutableIntStateOf(0) }
    var editMode by remember { mutableStateOf(false) }
    // Holds the category being edited; null means the dialog, if open, creates a new one.
    var createFor by remember { mutableStateOf<CategoryEntity?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    var restoreConfirm by remember { mutableStateOf(false) }
    // Read so the screen recomposes when the app state ticks.
    state.uiTick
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
        item("toggle") {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Passes only the labels; the index Segmented reports back is the same one used to
                // look up the kind code.
                Segmented(tabs.map { it.second }, tabIdx, { tabIdx = it }, Modifier.weight(1f))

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

        // Keys on the category id so rows keep their state when the list is reordered or an entry
        // is removed.
        items(list, key = { it.id }) { c ->
            state.CategoryRow(
                carrier = carrier,
                cat = c,
                showBuy = currentKind == "BILLS", editMode = editMode,
                onEdit = { createFor = it; showAdd = true }, onTap = if (editMode) { { } } else { { onTapCategory(carrier, currentKind, c) } }
            )
        }

        item("smart-hint") {
            // The item is always emitted, but it stays empty unless the carrier is SYRIATEL and
            // state.isEldorado() is false.
            if(carrier == Carrier.SYRIATEL && !state.isEldorado()){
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

    // Either flag opens the dialog; onEdit sets both, while the create button sets only showAdd.
    if (showAdd || createFor != null) {
        val base = createFor
        // Keyed on base, so switching to another category, or to create mode, refills the fields;
        // create mode starts with empty text.
        val units = remember(base) { mutableStateOf(base?.let { state.balanceInput(it.units) } ?: "") }
        val price = remember(base) { mutableStateOf(base?.let { state.moneyInput(it.price) } ?: "") }
        // A stored buy price of zero or less shows as an empty field, not as "0".
        val buy = remember(base) { mutableStateOf(base?.let{ if(it.buyPrice > 0) state.moneyInput(it.buyPrice) else "" } ?: "") }
        var confirmDelete by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showAdd = false; createFor = null },
            confirmButton = {
                TextButton(onClick = {
                    val u = parseNum(units.value)
                    val p = parseNum(price.value)
                    if (u <= 0 || p <= 0) { state.showToast("قيم غير صالحة"); return@TextButton }
                    state.io {
                        // A new category is created from the carrier name, the current kind, units
                        // and price only; an edit copies the existing entity so its id and other
                        // fields are kept.
                        if (base == null) CategoryDao.create(carrier.name, currentKind, u, p)
                        else CategoryDao.update(base.copy(units = u, price = p, buyPrice = parseNum(buy.value)))
                    }
                    state.showToast(if (base == null) "تمت الإضافة" else "تم الحفظ")
                    showAdd = false; createFor = null
                }) { Text("حفظ") }
            },
            dismissButton = {
                Row {
                    // Delete is offered only when editing, because a new category has nothing
                    // stored to remove.
                    if (base != null)
                        TextButton(onClick = { confirmDelete = true }) {
                            Text("حذف", color = MaterialTheme.colorScheme.error)
                        }
                    TextButton(onClick = { showAdd = false; createFor = null }) { Text("إلغاء") }
                }
            },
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
                state.io { CategoryDao.delete(base) }
                state.showToast("تم حذف الفئة")
                createFor = null
            },
            { confirmDelete = false })
    }
    // Restore works on only the current carrier and tab; the message names that carrier and the
    // tab label.
    if (restoreConfirm) ConfirmDialog(
        "استعادة الفئات الافتراضية",
        "سيتم استبدال فئات ${if (carrier == Carrier.MTN) "MTN" else "سيريتل"} (${tabs[tabIdx].second}) بالفئات الافتراضية. تعديلاتك على هذه الفئات ستضيع.",
        "↩ استعادة",
        {
            state.io {
                // Replaces every category of this carrier and kind with the DefaultDb seeds, so
                // any custom or edited entries of that kind are dropped.
                CategoryDao.replaceAll(
                    carrier.name,
                    currentKind,
                    DefaultDb.seeds(carrier, currentKind)
                )
            }
            state.showToast("تمت الاستعادة")
        },
        { restoreConfirm = false })
}
