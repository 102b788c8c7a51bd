/*
 * Suspend action that deletes the given category's row through the DAO, using its id.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.CategoryEntity

class CategoriesDeleteAction(
    private val state: AppState,
    private val existing: CategoryEntity,
) : suspend () -> Unit {
    override suspend fun invoke() {
        state.dao.deleteCategory(existing.id)
    }
}
