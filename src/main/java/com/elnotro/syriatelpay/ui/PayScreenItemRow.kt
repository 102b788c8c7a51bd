/*
 * Draws one lazy-list row of category tiles for the pay screen, acting as the item content lambda
 * for index i. Each element of items is one row's list of CategoryEntity, and each entry becomes a
 * tile showing its units text and price. A tile is drawn as selected by checking planState again
 * on every recomposition. Tapping a tile runs a PayScreenRecalcAction that receives the same
 * MutableState holders, so its changes reach the rest of the screen through those shared states.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.core.Plan
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.ProfileEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one row of category tiles on the pay screen.
 */
internal
class PayScreenItemRow(

		private val items: List<List<CategoryEntity>>,
		private val cc: CarrierColors,
		private val state: AppState,
		private val profile: ProfileEntity,
		private val cats: List<CategoryEntity>,
		private val scope: CoroutineScope,
		private val planState: MutableState<Plan?>,
		private val unitsFieldState: MutableState<String>,
		private val planUnderState: MutableState<Plan?>,
		private val planOverState: MutableState<Plan?>,
		private val showingUnderState: MutableState<Boolean>,
		private val calcModeState: MutableState<String>,
		private val targetUState: MutableState<Double?>,
		private val priceFieldState: MutableState<String>,
		private val showCatsGridState: MutableState<Boolean>,
) {
	@Composable
	operator fun
			/**
			 * itemScope is the LazyItemScope receiver, and i indexes into items, so i must be
			 * below items.size.
			 */
			invoke(itemScope: LazyItemScope, i: Int) {


		val row = items[i]

		// Each row always fills three equal slots, with spacers making up the difference. For
		// example, 2 tiles get 1 spacer, so they keep the width they have in full rows. More than
		// three tiles gives a negative repeat count, which draws no spacers.
		Row( Modifier ,
			 horizontalArrangement = Arrangement.spacedBy(8.dp) ,
			 verticalAlignment = Alignment.Top ) {

			row.forEach {cat->

				// a tile is highlighted when the current plan already contains this category
				val selected =
						planState.value?.items?.any { it.units == cat.units && it.price == cat.price } == true

				val catName = state.unitsText(cat.units)

				// The handler is rebuilt only when state, profile, cats, scope or cat changes. The
				// MutableState holders are not keys because they are fixed fields of this
				// instance.
				val click = remember( state , profile , cats , scope , cat ) {

					PayScreenRecalcAction( state , cat , profile , cats , scope , unitsFieldState , planState , planUnderState , planOverState , showingUnderState , calcModeState , targetUState , priceFieldState , showCatsGridState )

				}

				// weight(1f) gives each slot an equal share of the row. Clipping before background
				// keeps the fill inside the rounded corners.
				Box( Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(
						if ( selected ) cc.primary else cc.container
				).border(1.dp, cc.primary.copy(alpha = 0.35f), RoundedCornerShape(16.dp)).clickable {
							click()
						}.padding(horizontal = 6.dp, vertical = 14.dp) ,
					 contentAlignment = Alignment.Center ) {

					Column( horizontalAlignment = Alignment.CenterHorizontally ) {

						Text(
								text = catName,
								color = if ( selected ) cc.onPrimary else cc.primary,
								fontSize = 17.sp,
								fontWeight = FontWeight.ExtraBold,
								lineHeight = 23.sp,
								maxLines = 1
						)

						// When the tile is selected, both texts switch to onPrimary so they stay
						// readable on the primary fill.
						Text(
								text = state.moneyPlain(cat.price), color = if ( selected ) cc.onPrimary else MaterialTheme.colorScheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1
						)

					}

				}
			}

			// pad row
			repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }

		}

	}

}
