/*
 * Draws one page of a hero carousel shown in a Compose pager. The class holds inputs shared by
 * every page (items, favourite keys, artwork lookup, orientation, gradient brush, callbacks), and
 * invoke composes the page for one pager index. It picks an item, looks up its favourite state and
 * artwork under a "mode:id" key, then stacks a backdrop, a bottom gradient, a top scrim and a
 * bottom block of title and actions laid out for the orientation. The title block and the buttons
 * come from HeroTitleMeta and HeroActions, called with the activity as receiver.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

import com.eldenix.specter8k.HomeComposeActivity.HeroItem
import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.SpecterColors

/** content for one hero page */
class HeroPageContent(
    val items: List<HeroItem>,
    val favSet: Set<String>,
    val art: Map<String, Tmdb.Hit>,
    val landscape: Boolean,
    val melt: Brush,
    val activity: HomeComposeActivity,
    val onPlay: (HeroItem) -> Unit,
    val onDetails: (HeroItem) -> Unit,
    val onToggleFav: (HeroItem) -> Unit,
) {
    /**
     * Makes an instance callable like a composable lambda, so the pager can pass its scope and
     * page index straight to it.
     */
    @Composable
    operator fun invoke(scope: PagerScope, pg: Int) {
        // The modulo wraps pager indices onto the list, so with 5 items page 7 shows item 2; items
        // must be non-empty or the division throws.
        val hi = items[pg % items.size]
        // favSet and art share one key format, the item's mode and id joined by a colon, so both
        // lookups use the same string.
        val hiFav = favSet.contains("${hi.mode}:${hi.id}")
        val hero = art["${hi.mode}:${hi.id}"]
        // Blank URLs are treated like missing ones, so the fallbacks below still apply.
        val heroWide = hero?.backdrop?.takeIf { it.isNotBlank() }
        val heroPort = hero?.poster?.takeIf { it.isNotBlank() }
        // Uses the wide still when there is one, otherwise the item's own image.
        val heroPaint = heroWide ?: hi.image
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // backdrop — landscape prefers the wide still (blurred item image otherwise);
            // portrait prefers the poster, then a framed still over its own blur.
            if (landscape) {
                // Here heroPaint is the wide still, so it is drawn sharp at full size.
                if (heroWide != null) NetworkImage(heroPaint, Modifier.fillMaxSize(), blurDecode = true)
                else {
                    // Without a still, heroPaint is hi.image, which is blurred by 26dp and dimmed
                    // by the 45% navy layer so that it reads as background.
                    NetworkImage(heroPaint, Modifier.fillMaxSize().blur(26.dp), blurDecode = true)
                    Box(Modifier.fillMaxSize().background(SpecterColors.navy900.copy(alpha = 0.45f)))
                }
            } else if (heroPort != null) NetworkImage(heroPort, Modifier.fillMaxSize(), blurDecode = true)
            else if (heroWide != null) {
                // Portrait with no poster: the still fills the screen blurred and dimmed, and a
                // sharp 16:9 copy with rounded corners sits 88dp below the top.
                NetworkImage(heroWide, Modifier.fillMaxSize().blur(26.dp), blurDecode = true)
                Box(Modifier.fillMaxSize().background(SpecterColors.navy900.copy(alpha = 0.45f)))
                NetworkImage(
                    heroWide,
                    Modifier.align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .padding(top = 88.dp, start = 16.dp, end = 16.dp)
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(12.dp)),
                    blurDecode = true,
                )
            } else NetworkImage(heroPaint, Modifier.fillMaxSize(), blurDecode = true)
            // bottom melt gradient
            Box(Modifier.fillMaxSize().background(melt))
            // soft top scrim
            Box(
                Modifier.fillMaxWidth().height(104.dp).background(
                    Brush.verticalGradient(
                        listOf(
                            SpecterColors.navy900.copy(alpha = 0.2f),
                            androidx.compose.ui.graphics.Color.Transparent,
                        )
                    )
                )
            )
            // The bottom block changes with orientation: a left-aligned row in landscape and a
            // centred column in portrait.
            if (landscape) {
                Row(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth()
                        .padding(start = 30.dp, end = 30.dp, bottom = 46.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // The thumbnail always uses hi.image at a fixed 118 by 176dp, whatever art was
                    // found.
                    NetworkImage(hi.image, Modifier.size(118.dp, 176.dp).clip(RoundedCornerShape(14.dp)))
                    Spacer(Modifier.width(22.dp))
                    // The weight gives the text column all the width left after the thumbnail and
                    // spacer.
                    Column(Modifier.weight(1f)) {
                        // Both helpers get false here and true in the portrait branch, so the flag
                        // equals !landscape.
                        with(activity) { HeroTitleMeta(hi, false) }
                        Spacer(Modifier.height(14.dp))
                        with(activity) { HeroActions(hi, hiFav, false, onPlay, onDetails, onToggleFav) }
                    }
                }
            } else {
                Column(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        .padding(start = 24.dp, end = 24.dp, bottom = 42.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    with(activity) { HeroTitleMeta(hi, true) }
                    Spacer(Modifier.height(14.dp))
                    with(activity) { HeroActions(hi, hiFav, true, onPlay, onDetails, onToggleFav) }
                }
            }
        }
    }
}
