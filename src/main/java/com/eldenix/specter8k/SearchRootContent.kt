/*
 * Draws the search screen as a callable composable object: a title, a single-line query field with
 * a search button, four filter chips, and a result area below them. The class keeps no Compose
 * state of its own. It reads and writes MutableState holders handed in by the caller, so changes
 * to query, searching, searched or filter recompose it. The keyboard Search action and the button
 * both call doSearch with the same ten arguments. The rows it draws come from `shown`, a plain
 * list fixed when the instance is built, so different results need a new instance.
 */
package com.eldenix.specter8k

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.GradientButton
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.shapeButton
import com.eldenix.specter8k.ui.specterFocus
import kotlinx.coroutines.CoroutineScope

internal class SearchRootContent(
    private val shown: List<SearchComposeActivity.Hit>,
    private val context: Context,
    private val config: PanelConfig,
    private val fieldFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val searching: MutableState<Boolean>,
    private val user: String,
    private val pass: String,
    private val hits: MutableState<List<SearchComposeActivity.Hit>>,
    private val searched: MutableState<Boolean>,
    private val firstFocus: FocusRequester,
    private val filter: MutableState<Int>,
) : @Composable () -> Unit {

    /**
     * The Column fills the screen with 20dp side padding and stacks children from the top. Its
     * last child uses fillMaxSize, so it takes whatever height remains below the chips.
     */
    @Composable
    override fun invoke() { Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Vertical spacers (16, 16, 12 and 14dp) set the gaps between the title, the
                    // search bar, the chips and the results.
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(R.string.search),
                            color = SpecterColors.textHigh,
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // search field + search button
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Every keystroke writes `query.value`, so the caller's state always
                        // matches the field. `weight(1f)` gives the field all the row width left
                        // after the spacer and button. `fieldFocus` lets the caller move focus
                        // into the field.
                        OutlinedTextField(
                            value = query.value,
                            onValueChange = { query.value = it },
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(fieldFocus),
                            textStyle = MaterialTheme.typography.bodyLarge,
                            placeholder = {
                                Text(
                                    stringResource(R.string.search_hint),
                                    color = SpecterColors.textDim,
                                )
                            },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = {
                                doSearch(
                                    context, scope, query, searching, config, user, pass,
                                    hits, searched, firstFocus
                                )
                            }),
                            shape = shapeButton,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = SpecterColors.textHigh,
                                unfocusedTextColor = SpecterColors.textHigh,
                                focusedContainerColor = SpecterColors.glass,
                                unfocusedContainerColor = SpecterColors.glass,
                                cursorColor = SpecterColors.violetBright,
                                focusedBorderColor = SpecterColors.violet,
                                unfocusedBorderColor = SpecterColors.glassBorder,
                            ),
                        )
                        // Keeps 10dp between the text field and the button.
                        Spacer(Modifier.width(10.dp))
                        // Repeats the onSearch call so a search can start from a click or
                        // focus-and-select, not only from the keyboard action. Both paths pass
                        // `firstFocus`, the same requester later given to each result row.
                        GradientButton(
                            text = stringResource(R.string.search),
                            iconRes = R.drawable.ic_search_b,
                            onClick = {
                                doSearch(
                                    context, scope, query, searching, config, user, pass,
                                    hits, searched, firstFocus
                                )
                            },
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // search-scoped filter chips (All / Live TV / Movies / Series) beneath the bar
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Each label is paired with the index stored in `filter`. For example,
                        // tapping "Movies" sets `filter.value` to 2, which makes that chip the
                        // only active one on the next recomposition. A click only writes
                        // `filter.value`; this class never reads it to narrow `shown`.
                        listOf(
                            stringResource(R.string.all_filter) to 0,
                            stringResource(R.string.live_tv) to 1,
                            stringResource(R.string.movies) to 2,
                            stringResource(R.string.series) to 3
                        ).forEach { (label, idx) ->
                            val active = filter.value == idx
                            // Modifier order matters here. clip comes before background, so the
                            // fill is rounded. padding comes after clickable, so the padded area
                            // is part of the click target. specterFocus gets the same 14dp shape
                            // as the border so its focus drawing matches the chip outline.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(
                                        if (active) SpecterColors.violet.copy(alpha = 0.35f)
                                        else SpecterColors.glass
                                    )
                                    .border(
                                        1.dp,
                                        if (active) SpecterColors.violetBright else SpecterColors.glassBorder,
                                        RoundedCornerShape(14.dp),
                                    )
                                    .specterFocus(RoundedCornerShape(14.dp), 1f)
                                    .clickable { filter.value = idx }
                                    .padding(horizontal = 14.dp, vertical = 7.dp)
                            ) {
                                // An active chip uses `textHigh` text, and inactive chips use
                                // `textDim`, alongside the fill and border change above.
                                Text(
                                    label,
                                    color = if (active) SpecterColors.textHigh else SpecterColors.textDim,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    // The branches are checked in order, and the first true one wins. With
                    // `searching` true, the dots show even if `searched` is true and `shown` still
                    // holds older rows. The "no results" text can appear only after `searched` is
                    // true.
                    when {
                        // Centers the loading indicator in the remaining space while a search is
                        // running.
                        searching.value -> Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) { LoadingDots() }
                        // Before any search has run, this shows the same hint string the text
                        // field uses as its placeholder.
                        !searched.value -> Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                stringResource(R.string.search_hint),
                                color = SpecterColors.textDim,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                        // This is reached only when a search has run and is no longer running but
                        // `shown` is empty.
                        shown.isEmpty() -> Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                stringResource(R.string.no_results),
                                color = SpecterColors.textDim,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                        else -> LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Each row receives its index and the shared `firstFocus`, plus the
                            // context, config and credentials it needs to act on the hit.
                            itemsIndexed(shown) { idx, hit ->
                                SearchRootItemContent(idx, hit, firstFocus, context, config, user, pass)
                            }
                        }
                    }
                } }
}
