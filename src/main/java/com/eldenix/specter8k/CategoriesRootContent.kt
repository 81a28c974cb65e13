/*
 * Draws the category browser for one mode: a title row, then a body picked from the category list.
 * A null list shows a loading animation, an empty list shows the load-error text, and a non-empty
 * list shows the categories. The class takes all its inputs in the constructor and is drawn by
 * invoking it inside composition. Each tile looks up its own lock flag and gives the click to an
 * action object built from that flag, the activity, the category, the context and the mode. The
 * first tile in either layout carries the shared FocusRequester, and only the grid passes the
 * counts map on to its tiles.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import com.eldenix.specter8k.ui.GlassBox
import com.eldenix.specter8k.ui.IsoChip
import com.eldenix.specter8k.ui.shapeTile
import com.eldenix.specter8k.ui.specterFocus
import android.content.Context
import android.content.res.Configuration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.specterSource

/**
 * Root content of the categories screen: a header row (title for the current [Mode] + count),
 * then a loading indicator, an error message, or the categories as a 4-column grid
 * (TV or landscape) or a single-column list.
 */
internal class CategoriesRootContent(
    private val currentCats: List<Category>?,
    private val context: Context,
    private val mode: Mode,
    private val activity: CategoriesComposeActivity,
    private val requester: FocusRequester,
    private val counts: MutableState<Map<String, Int>>,
) {
    /**
     * Being an operator, an instance is called like a composable function, e.g.
     * CategoriesRootContent(...)(). Every input except counts is a val fixed at construction, so
     * new categories or a new mode need a new instance.
     */
    @Composable
    operator fun invoke() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The when below has no else branch, so it compiles only while it covers every
                    // Mode value; a new Mode needs its own title string here.
                    Text(
                        text = stringResource(
                            when (mode) {
                                Mode.VOD -> R.string.movie_categories
                                Mode.SERIES -> R.string.series_categories
                                Mode.LIVE -> R.string.live_categories
                            }
                        ),
                        style = MaterialTheme.typography.titleLarge,
                        color = SpecterColors.textHigh,
                        modifier = Modifier.weight(1f),
                    )
                    // The count appears only with a non-empty list, so loading and error states
                    // show just the title. The size is passed both as the quantity, which picks
                    // the plural form, and as the format argument: 1 picks the singular form, 12
                    // picks the plural form and fills in 12.
                    if (currentCats != null && currentCats.isNotEmpty()) {
                        Text(
                            text = context.resources.getQuantityString(
                                R.plurals.categories_count,
                                currentCats.size,
                                currentCats.size,
                            ),
                            style = MaterialTheme.typography.labelLarge,
                            color = SpecterColors.textDim,
                        )
                    }
                }
                Spacer(Modifier.height(18.dp))

                // Order matters: the null check comes first, so the isEmpty branch and the else
                // branch see currentCats as non-null through a smart cast, which holds because it
                // is a private val.
                when {
                    currentCats == null -> Box(
                        Modifier.fillMaxSize(), contentAlignment = Alignment.Center,
                    ) { LoadingDots() }
                    // An empty list shows the same message as a failure, so a load that succeeds
                    // with no categories looks like an error.
                    currentCats.isEmpty() -> Box(
                        Modifier.fillMaxSize(), contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(R.string.load_error),
                            style = MaterialTheme.typography.bodyLarge,
                            color = SpecterColors.textDim,
                        )
                    }
                    else -> {
                        // TV always uses the grid; other devices only in landscape.
                        val isLandscape = if (Ui.isTv(context)) {
                            true
                        } else {
                            // The orientation comes from LocalConfiguration, so a rotation
                            // recomposes this block and switches between the grid and the list.
                            LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
                        }
                        if (isLandscape) {
                            // The content lambda is remembered against the list, context, mode and
                            // activity, so it keeps the same identity across recompositions until
                            // one of those changes. requester and counts are captured but are not
                            // keys.
                            val gridContent = remember<LazyGridScope.() -> Unit>(currentCats, context, mode, activity) {
                                {
                                    // The position from itemsIndexed decides which tile gets the
                                    // focus requester (index 0) and what IsoChip shows.
                                    itemsIndexed(currentCats) { index, category ->
                                        CategoryGridItem(
                                            index = index,
                                            category = category,
                                            context = context,
                                            mode = mode,
                                            requester = requester,
                                            activity = activity,
                                            counts = counts,
                                        )
                                    }
                                }
                            }
                            // The column count stays at four whatever the width, so 10 categories
                            // lay out as rows of 4, 4 and 2. The 24dp bottom padding keeps the
                            // last row clear of the bottom edge.
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(4),
                                contentPadding = PaddingValues(bottom = 24.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                modifier = Modifier.fillMaxSize().specterSource(),
                                content = gridContent,
                            )
                        } else {
                            // This keying matches the grid branch. Rows get no counts map.
                            val listContent = remember<LazyListScope.() -> Unit>(currentCats, context, mode, activity) {
                                {
                                    itemsIndexed(currentCats) { index, category ->
                                        CategoryListItem(
                                            index = index,
                                            category = category,
                                            context = context,
                                            mode = mode,
                                            requester = requester,
                                            activity = activity,
                                        )
                                    }
                                }
                            }
                            // Rows sit 10dp apart, while grid tiles sit 12dp apart.
                            LazyColumn(
                                contentPadding = PaddingValues(bottom = 24.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                modifier = Modifier.fillMaxSize().specterSource(),
                                content = listContent,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A category tile of the grid: a glass box with its chip, name and count; locked ones ask for the PIN. */
@Composable
internal fun CategoryGridItem(index: Int, category: Category, context: Context, mode: Mode, requester: FocusRequester,
                              activity: CategoriesComposeActivity, counts: MutableState<Map<String, Int>>) {
    // The lock is looked up by mode name and category id, so the same category id can be locked in
    // one mode and open in another.
    val locked = SettingsStore.isLocked(context, mode.name, category.id)
    // The height is fixed at 118dp, so tiles in a row line up whatever their content. The focus
    // requester is attached only at index 0, before specterFocus and clickable. The body, with the
    // counts map, is drawn by CategoryGlassBoxContent.
    GlassBox(
        Modifier.fillMaxWidth().height(118.dp).then(if (index == 0) Modifier.focusRequester(requester) else Modifier)
            .specterFocus(shapeTile).clickable(onClick = LockedOpenCategoryAction(locked, activity, category, context, mode)),
    ) { CategoryGlassBoxContent(category, index, locked, counts) }
}

/** A category row of the list: chip, name and lock; locked ones ask for the PIN. */
@Composable
internal fun CategoryListItem(index: Int, category: Category, context: Context, mode: Mode, requester: FocusRequester,
                              activity: CategoriesComposeActivity) {
    val locked = SettingsStore.isLocked(context, mode.name, category.id)
    // This builds its click handler with CategoryTapAction rather than the grid's
    // LockedOpenCategoryAction, from the same five values. The row has no fixed height, so it
    // wraps its content.
    GlassBox(
        Modifier.fillMaxWidth().then(if (index == 0) Modifier.focusRequester(requester) else Modifier)
            .specterFocus(shapeTile, 1f).clickable(onClick = CategoryTapAction(locked, activity, category, context, mode)),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The chip is drawn from the position alone, not from the category.
            IsoChip(index)
            Spacer(Modifier.width(12.dp))
            // The weight lets the name take all remaining width, which pushes the lock icon to the
            // row's end.
            Text(category.name, color = SpecterColors.textHigh, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // The icon is drawn only for locked categories and has a null content description.
            if (locked) Icon(painterResource(R.drawable.ic_lock), null, tint = SpecterColors.gold, modifier = Modifier.size(16.dp))
        }
    }
}

