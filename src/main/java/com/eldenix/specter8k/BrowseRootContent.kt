/*
 * Draws a browse screen for one mode: a full-screen backdrop from the hero item, a header with the
 * mode title and category count, a lane of category chips, the hero's name and rating, and a lane
 * of poster cards. All data comes in through the constructor fields. The composable writes back
 * only two shared states: selectedIdState when a chip is clicked and heroState when a poster gains
 * focus. Focus moves between the two lanes through chipFocus and firstPosterFocus, which are
 * attached only to the first chip and the first poster. In both lanes a null list means still
 * loading and an empty list shows the load error text.
 */
package com.eldenix.specter8k

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.SpecterBrushes
import com.eldenix.specter8k.ui.SpecterColors

/** Hero backdrop with the category lane and the item lane below it. */
internal class BrowseRootContent(
    private val heroItem: BrowseComposeActivity.BItem?,
    private val currentCats: List<Category>?,
    private val activity: BrowseComposeActivity,
    private val selectedCat: Category?,
    private val items: List<BrowseComposeActivity.BItem>?,
    private val ctx: Context,
    private val mode: Mode,
    private val chipFocus: FocusRequester,
    private val selectedIdState: MutableState<String?>,
    private val firstPosterFocus: FocusRequester,
    private val heroState: MutableState<BrowseComposeActivity.BItem?>,
) {
    @Composable
    operator fun invoke() {
        // The null and emptiness checks below read these locals, so every branch sees the same
        // values during one composition.
        val heroItem = heroItem
        val items = items
        val cats = currentCats
        val sel = selectedCat
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The backdrop is drawn only when the hero has a non-blank image. The scrim is
            // declared after the image, and later children of a Box draw above earlier ones, so it
            // lies over the picture.
            if (heroItem != null && heroItem.image.isNotBlank()) {
                NetworkImage(heroItem.image, Modifier.fillMaxSize(), true)
                Box(Modifier.fillMaxSize().background(SpecterBrushes.heroScrim))
            }
            Column(
                Modifier.fillMaxSize().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title takes weight 1f in the row, which pushes the category count to the
                    // right edge.
                    Text(
                        stringResource(if (mode == Mode.VOD) R.string.movies else R.string.series),
                        style = MaterialTheme.typography.titleLarge,
                        color = SpecterColors.textHigh,
                        modifier = Modifier.weight(1f),
                    )
                    // The count is shown only when there are categories. cats.size is passed
                    // twice: once to pick the plural form and once as the format argument, so 1
                    // category and 12 categories can use different wording.
                    if (!cats.isNullOrEmpty()) {
                        Text(
                            ctx.resources.getQuantityString(
                                R.plurals.categories_count,
                                cats.size,
                                cats.size,
                            ),
                            style = MaterialTheme.typography.labelLarge,
                            color = SpecterColors.textDim,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                // Null categories show loading dots. An empty list is treated as a failed load and
                // shows the same error text as the item lane.
                if (cats == null) {
                    Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.Center) {
                        LoadingDots()
                    }
                } else if (cats.isEmpty()) {
                    Text(
                        stringResource(R.string.load_error),
                        style = MaterialTheme.typography.bodyLarge,
                        color = SpecterColors.textDim,
                    )
                } else {
                    LazyRow(
                        contentPadding = PaddingValues(end = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The highlight compares each chip's id with selectedIdState rather than
                        // with selectedCat, so it follows the click at once. The click stores the
                        // id before calling loadItems. Only the chip at index 0 carries chipFocus,
                        // so Up from any poster lands on the first chip, not on the selected one.
                        // Right from a chip asks for the first poster.
                        itemsIndexed(cats) { index, c ->
                            activity.CategoryChip(
                                name = c.name,
                                isSel = c.id == selectedIdState.value,
                                onClick = {
                                    selectedIdState.value = c.id
                                    activity.loadItems()
                                },
                                onFirstRight = { firstPosterFocus.requestFocus() },
                                modifier = if (index == 0) Modifier.focusRequester(chipFocus) else Modifier,
                            )
                        }
                    }
                }
                // This weighted spacer takes all leftover height, which pins the hero text and the
                // poster lane to the bottom of the screen.
                Spacer(Modifier.weight(1f))
                if (heroItem != null) {
                    // The category label above the hero title comes from selectedCat and is shown
                    // only when one is given.
                    if (sel != null) {
                        Text(
                            sel.name,
                            style = MaterialTheme.typography.labelLarge,
                            color = SpecterColors.violetBright,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(6.dp))
                    }
                    // The title is limited to 62% of the column width so it stays clear of the
                    // right side of the backdrop. For example, a 920dp column gives about 570dp.
                    // Anything past two lines is cut with an ellipsis.
                    Text(
                        heroItem.name,
                        style = MaterialTheme.typography.headlineLarge.copy(fontSize = 34.sp),
                        color = SpecterColors.textHigh,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth(0.62f),
                    )
                    // The rating is a string. An unparsable or non-positive value becomes 0 and
                    // hides the star row, so "" or "N/A" shows nothing and "7.5" shows a star.
                    if ((heroItem.rating.toFloatOrNull() ?: 0f) > 0f) {
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                painterResource(R.drawable.ic_star_fill),
                                null,
                                Modifier.size(15.dp),
                                tint = SpecterColors.gold,
                            )
                            Spacer(Modifier.width(5.dp))
                            Text(
                                Ui.fmtRating(heroItem.rating),
                                style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp),
                                color = SpecterColors.violetBright,
                                fontWeight = FontWeight.Light,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(18.dp))
                // Loading and error states reserve a fixed 212dp height, so the layout above does
                // not jump when the posters arrive.
                if (items == null) {
                    Box(Modifier.fillMaxWidth().height(212.dp), contentAlignment = Alignment.Center) {
                        LoadingDots()
                    }
                } else if (items.isEmpty()) {
                    Box(Modifier.fillMaxWidth().height(212.dp), contentAlignment = Alignment.Center) {
                        Text(
                            stringResource(R.string.load_error),
                            style = MaterialTheme.typography.bodyLarge,
                            color = SpecterColors.textDim,
                        )
                    }
                } else {
                    LazyRow(
                        contentPadding = PaddingValues(end = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Focusing a poster stores it in heroState. Up always returns to the first
                        // chip through chipFocus. Only the first poster carries firstPosterFocus,
                        // which is the target of the chips' Right key. Titles are turned off
                        // because the hero area already shows the focused item's name.
                        itemsIndexed(items) { index, item ->
                            activity.PosterCard(
                                it = item,
                                onFocused = { heroState.value = item },
                                onUp = { chipFocus.requestFocus() },
                                onOpen = { activity.openItem(item) },
                                width = 140.dp,
                                ratio = 1.5f,
                                title = false,
                                modifier = if (index == 0) Modifier.focusRequester(firstPosterFocus) else Modifier,
                            )
                        }
                    }
                }
                // This fixed gap keeps the poster lane off the bottom edge, because the weighted
                // spacer above takes all other free height.
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}
