/*
 * Deletes a favorite by its id through the state's DAO, from a coroutine.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.FavoriteEntity

internal suspend fun deleteFavorite(state: AppState, fav: FavoriteEntity) {
    state.dao.deleteFavorite(fav.id)
}
