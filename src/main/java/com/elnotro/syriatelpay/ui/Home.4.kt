/*
 * Builds a grid of balance tiles, one for each carrier/profile pair that AppState allows to be
 * shown, with two tiles per row. Each tile shows the stored balance and when it was saved, and has
 * a refresh button. Tapping a tile stores its pair in the local `selected` state, which opens an
 * edit dialog prefilled from settings. Saving is handed to BalanceEditConfirm along with a
 * callback that clears the selection. Refresh calls refreshBalance, and `state.balanceBusyKey`
 * decides which tile shows a spinner.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.draw.clip
import com.elnotro.syriatelpay.core.plainNum

// Balance tiles for each visible carrier/profile pair, plus a dialog to edit the stored balance.
@Composable fun BalanceCards(state: AppState, onClick:()->Unit={}) {
    // Read so the cards recompose when the tick or the hide-money flag changes.
    val tick=state.uiTick; val hide=state.hideMoney
    // Null means no dialog is open. A pair of carrier key and profile key, such as ("MTN",
    // "BILLS"), opens the editor for that tile.
    var selected by remember { mutableStateOf<Pair<String,String>?>(null) }
    // Each Triple holds a profile key, its Arabic title and a short code that goes into section
    // ids.
    val profiles=listOf(Triple("UNITS","مسبق الدفع","pre"),Triple("BILLS","لاحق الدفع","post"))
    val carriers=listOf(Triple("SYRIATEL","سيرياتل","syr"),Triple("MTN","MTN","mtn"))
    // Joins the carrier code and profile code into ids like "syr_pre" or "mtn_post" and keeps a
    // profile only when showSection returns true for that id. Results are ordered by carrier and
    // then by profile, so if only syr_pre and mtn_post are visible, you get two rows:
    // SYRIATEL/UNITS and then MTN/BILLS.
    val rows=carriers.flatMap { (key,label,code)->profiles.filter { state.showSection("${code}_${it.third}") }.map { Triple(key,label,it.first to it.second) } }
    Column(verticalArrangement=Arrangement.spacedBy(8.dp)) {
        Row(modifier=Modifier.fillMaxWidth(), verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.Start) {
            Text("أرصدة خطوطك", modifier=Modifier.weight(1f), fontWeight=FontWeight.ExtraBold, fontSize=16.sp)
        }
        // With three visible tiles, chunked(2) gives [[a,b],[c]], so the last row holds a single
        // tile.
        rows.chunked(2).forEach { pair ->
            Row(horizontalArrangement=Arrangement.spacedBy(10.dp), verticalAlignment=Alignment.Top) {
                pair.forEach { (carrier,carrierTitle,profile) ->
                    val (profileKey,profileTitle)=profile
                    val isMtn=carrier=="MTN"; val text=if(isMtn) Color(0xFF212121) else Color.White
                    // A tile counts as busy only when balanceBusyKey equals exactly
                    // "carrier:profile", for example "SYRIATEL:UNITS".
                    val updated=state.settings.balanceInfo(carrier,profileKey); val busy=state.balanceBusyKey=="$carrier:$profileKey"
                    // The whole tile opens the editor. The refresh circle inside it has its own
                    // click handler.
                    Box(modifier=Modifier.weight(1f).height(104.dp).clip(RoundedCornerShape(20.dp)).background(brush=Brush.linearGradient(if(isMtn) listOf(Color(0xFFF9A825),Color(0xFFFFD54F)) else listOf(Color(0xFFB71C1C),Color(0xFFE53935)))).clickable { selected=carrier to profileKey }.padding(horizontal=13.dp,vertical=11.dp), contentAlignment=Alignment.TopStart) {
                        Column(modifier=Modifier.fillMaxSize(), verticalArrangement=Arrangement.Top, horizontalAlignment=Alignment.Start) {
                            Row(verticalAlignment=Alignment.CenterVertically) {
                                Text("${if(isMtn) "🟡" else "🔴"} $carrierTitle • $profileTitle", modifier=Modifier.weight(1f), maxLines=1, color=text, fontWeight=FontWeight.Bold, fontSize=12.sp)
                                // Clicks are disabled while busy, so this tile cannot start a
                                // second refresh until the busy key changes.
                                Box(modifier=Modifier.size(30.dp).clip(CircleShape).border(1.5.dp,text,CircleShape).clickable(enabled=!busy) { refreshBalance(state, carrier, profileKey) }, contentAlignment=Alignment.Center) { if(busy) CircularProgressIndicator(modifier=Modifier.size(15.dp),strokeWidth=2.dp,color=text) else AppIcon("refresh",modifier=Modifier.size(17.dp),color=text) }
                            }
                            Spacer(Modifier.weight(1f))
                            Text(updated.value?.let{state.balanceText(it)}?:"غير معروف", maxLines=1, color=text, fontWeight=FontWeight.Black, fontSize=21.sp)
                            // A stored value with ts 0 shows only the unit label. A positive ts
                            // adds the saved date and time.
                            Text(if(updated.value==null) "اضغط للإدخال" else "وحدة"+if(updated.ts>0)"• ${state.dateStr(updated.ts)} ${state.timeStr(updated.ts)}" else "", maxLines=1, color=text.copy(alpha=0.85f), fontSize=10.sp)
                        }
                    }
                }
                // A lone tile in the last row gets a weighted spacer beside it, so it stays half
                // width instead of stretching across the row.
                if(pair.size==1) Spacer(Modifier.weight(1f))
            }
        }
    }
    selected?.let { (carrier,profile)->
        val input=remember(carrier,profile) { mutableStateOf(state.settings.balanceInfo(carrier,profile).value?.plainNum().orEmpty()) }
        // Dismissing the dialog, pressing cancel, or running the confirm callback each set
        // `selected` to null, which removes the dialog on the next recomposition.
        AlertDialog(onDismissRequest={selected=null}, confirmButton={BalanceEditConfirm(input, state, carrier, profile, { selected = null })}, dismissButton={TextButton(onClick={selected=null}){Text("إلغاء")}}, title={Text("تعديل الرصيد الحالي")}, text={Column { Text("${if(carrier=="MTN") "MTN" else "سيرياتل"} — ${if(profile=="BILLS") "لاحق الدفع" else "مسبق الدفع"}", fontWeight=FontWeight.Bold); Spacer(Modifier.height(8.dp)); AppField(input.value,{input.value=it},"الرصيد الحالي (وحدة)",keyboardType=KeyboardType.Decimal) }}, shape=RoundedCornerShape(20.dp), containerColor=MaterialTheme.colorScheme.surface)
    }
}
