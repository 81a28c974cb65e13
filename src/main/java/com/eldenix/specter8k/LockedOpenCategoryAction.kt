package com.eldenix.specter8k

import android.content.Context

/**
 * Tap handler of a category tile: a locked category asks for the PIN
 * before opening, an unlocked one opens immediately.
 */
internal class LockedOpenCategoryAction(
    private val locked: Boolean,
    private val activity: CategoriesComposeActivity,
    private val cat: Category,
    private val ctx: Context,
    private val mode: Mode
) : () -> Unit {
    override fun invoke() {
        if (locked) {
            // Opening is handed to PinGate as a callback, so a locked category opens only if
            // PinGate calls it.
            PinGate.ask(activity) { OpenCategoryAction(cat, activity, ctx, mode).invoke() }
        } else {
            // An unlocked category opens at once, with the same call the callback makes.
            activity.categoriesRootOpen(ctx, mode, cat)
        }
    }
}
