package com.eldenix.specter8k

import android.content.Context

/**
 * Tap handler for a category tile: locked categories ask for the PIN first,
 * others open right away.
 */
class CategoryTapAction(
    private val locked: Boolean,
    private val activity: CategoriesComposeActivity,
    private val cat: Category,
    private val ctx: Context,
    private val mode: Mode
) : () -> Unit {
    override fun invoke() {
        if (locked) {
            // For a locked category, the open call is made only inside the PIN callback, so
            // opening is reached only through the gate.
            PinGate.ask(activity) {
                activity.categoriesRootOpen(ctx, mode, cat)
            }
        } else {
            activity.categoriesRootOpen(ctx, mode, cat)
        }
    }
}
