/*
 * Builds the customer list header inside one LazyColumn item. It stacks a title, a search field
 * tied two-way to the caller-owned query state, and the import/export bar for customers. Each
 * keystroke replaces query.value, so anything reading it recomposes with the new text.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** رأس قائمة الزبائن داخل LazyColumn: العنوان وحقل البحث وشريط الاستيراد والتصدير. */
@Composable
internal fun LazyItemScope.CustomersHeader(state: AppState, query: MutableState<String>) {
    Spacer(Modifier.height(6.dp))
    Text("الزبائن", fontSize = 19.sp, fontWeight = FontWeight.Black)
    Spacer(Modifier.height(8.dp))
    AppField(query.value, { query.value = it }, "ابحث بالاسم أو الرقم…", leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) })
    Spacer(Modifier.height(8.dp))
    // The key "customers" and its label are passed to ImportExportBar together.
    ImportExportBar(state, "customers", "الزبائن")
}
