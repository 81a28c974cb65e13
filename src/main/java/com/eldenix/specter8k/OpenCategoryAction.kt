package com.eldenix.specter8k

import android.content.Context

/**
 * Opens the category in the given mode; used as the continuation once the
 * PIN gate has been passed.
 */
internal class OpenCategoryAction(
    private val cat: Category,
    private val activity: CategoriesComposeActivity,
    private val ctx: Context,
    private val mode: Mode
) : () -> Unit {
    override fun invoke() {
        // There is no lock check here, so this action belongs only after the PIN gate.
        activity.categoriesRootOpen(ctx, mode, cat)
    }
}
