/*
 * Builds an explicit intent for InfoComposeActivity that carries the mode's enum name under "mode"
 * and the item's id under "item_id", then starts it from the activity; as a () -> Unit it can be
 * passed directly as a click callback.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.Intent

/**
 * Ouvre l'écran d'information de l'élément pour le mode courant.
 */
class OpenInfoAction(
    private val ctx: Context,
    private val mode: Mode,
    private val item: ItemsComposeActivity.GridItem,
    private val activity: ItemsComposeActivity,
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(ctx, InfoComposeActivity::class.java)
        intent.putExtra("mode", mode.name)
        intent.putExtra("item_id", item.id)
        activity.startActivity(intent)
    }
}
