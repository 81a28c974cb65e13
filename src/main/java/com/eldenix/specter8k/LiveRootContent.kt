/*
 * Renders the live TV screen from state held on LiveComposeActivity. In portrait it hands off to
 * the activity's LivePortrait; in landscape it lays out three weighted columns (1.05 : 1.55 :
 * 2.2). Tapping a category tile or typing in the search field stores the new value on the activity
 * and calls applySearch, so the channel list shown from activity.displayed is refiltered by both
 * category and query. Channel tiles call selectChannel, and the caller's two FocusRequesters are
 * attached to the playing tile or the first tile so focus can be moved there. The preview column
 * embeds the activity's shared player view and offers actions that work on previewStream and
 * prevStream.
 */
package com.eldenix.specter8k

import android.content.Intent
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.shapeTile
import com.eldenix.specter8k.ui.specterFocus

/**
 * Root content of the live TV screen. Portrait delegates to `LivePortrait`;
 * landscape shows the category list, the channel list with search, and the
 * player preview with its action buttons side by side.
 */
internal class LiveRootContent(
    private val portrait: Boolean,
    private val activity: LiveComposeActivity,
    private val chanListState: LazyListState,
    private val chipsState: LazyListState,
    private val playingFocus: FocusRequester,
    private val firstChanFocus: FocusRequester,
) {
    /**
     * The operator lets an instance be called like a composable, as in content(). The portrait
     * flag is a constructor val, so a change of orientation only takes effect through a new
     * instance.
     */
    @Composable
    operator fun invoke() {
                    // onShowIndex clears indexQuery before setting indexOpen, so the index always
                    // opens with an empty query rather than the last one typed.
                    if (portrait) {
                        // Portrait: compact single-column layout.
                        activity.LivePortrait(
                            chanListState, chipsState,
                            onShowIndex = { activity.indexQuery = ""; activity.indexOpen = true },
                        )
                    } else Row(
                        Modifier.fillMaxSize().padding(14.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Categories
                        Column(
                            Modifier.weight(1.05f).fillMaxHeight(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The title sits in its own Row and is capped at one line, so a long
                            // translation ellipsizes instead of pushing the list down.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(stringResource(R.string.live_tv), color = SpecterColors.textHigh, style = MaterialTheme.typography.titleMedium,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            // While activity.loading is true, the list area is replaced by centred
                            // LoadingDots; the preview box shows the same overlay further down.
                            Spacer(Modifier.height(12.dp))
                            if (activity.loading) {
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    LoadingDots()
                                }
                            } else LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // The index is ignored and no key is given, so tiles are matched
                                // by position. A tile counts as selected only when its id equals
                                // activity.selectedCat. On click, selectedCat is written first and
                                // applySearch runs afterwards with the unchanged searchText.
                                itemsIndexed(activity.catEntries) { _, entry ->
                                    GlassTile(
                                        selected = entry.id == activity.selectedCat,
                                        onClick = {
                                            activity.selectedCat = entry.id
                                            activity.applySearch(activity.searchText)
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = shapeTile,
                                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                                    ) {
                                        // The name gets weight 1f, so it takes the free width and
                                        // ellipsizes, while the count keeps its natural width at
                                        // the right edge.
                                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                            Text(entry.name, color = SpecterColors.textHigh,
                                                style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                                modifier = Modifier.weight(1f))
                                            Text("${entry.count}", color = SpecterColors.textLow, style = MaterialTheme.typography.labelSmall)
                                        }
                                    }
                                }
                            }
                        }
                        // Fixed 12dp gaps sit between the columns; the weights share only the
                        // width that is left over.
                        Spacer(Modifier.width(12.dp))
                        // Channels
                        Column(
                            Modifier.weight(1.55f).fillMaxHeight(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The typed text uses the same bodyMedium style as the placeholder, so
                            // the size does not jump when the first character is entered.
                            val tvRole = MaterialTheme.typography.bodyMedium
                            // A controlled field: it shows activity.searchText, and onValueChange
                            // writes the new text back before filtering. The filter is passed v
                            // directly rather than reading searchText again.
                            OutlinedTextField(
                                value = activity.searchText,
                                onValueChange = { v -> activity.searchText = v; activity.applySearch(v) },
                                textStyle = tvRole,
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = {
                                    Text(stringResource(R.string.live_search), color = SpecterColors.textLow, style = MaterialTheme.typography.bodyMedium)
                                },
                                singleLine = true,
                                shape = RoundedCornerShape(14.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = SpecterColors.textHigh,
                                    unfocusedTextColor = SpecterColors.textHigh,
                                    focusedContainerColor = SpecterColors.glass,
                                    unfocusedContainerColor = SpecterColors.glass,
                                    focusedBorderColor = SpecterColors.violet,
                                    unfocusedBorderColor = SpecterColors.glassBorder,
                                    cursorColor = SpecterColors.violetBright,
                                ),
                            )
                            Spacer(Modifier.height(10.dp))
                            // chanListState comes from the caller, so the scroll position lives
                            // outside this class and survives recomposition. The caller can also
                            // scroll the list.
                            LazyColumn(
                                Modifier.fillMaxSize(),
                                state = chanListState,
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // The when picks one requester per tile. The playing tile gets
                                // playingFocus; index 0 gets firstChanFocus only if it is not the
                                // playing tile. Example: if the selected channel is at index 0, it
                                // carries playingFocus and no tile carries firstChanFocus. If the
                                // selected channel has been filtered out, index 0 carries
                                // firstChanFocus and no tile carries playingFocus.
                                itemsIndexed(activity.displayed) { i, s ->
                                    GlassTile(
                                        selected = s.id == activity.selectedStreamId,
                                        onClick = { activity.selectChannel(s, true) },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .then(
                                                when {
                                                    s.id == activity.selectedStreamId -> Modifier.focusRequester(playingFocus)
                                                    i == 0 -> Modifier.focusRequester(firstChanFocus)
                                                    else -> Modifier
                                                }
                                            ),
                                        shape = shapeTile,
                                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                                    ) {
                                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                            // The logo has a fixed 40dp box, so rows line up
                                            // whatever size the icon image is.
                                            ChannelLogo(s.icon, Modifier.size(40.dp))
                                            Spacer(Modifier.width(10.dp))
                                            Column(Modifier.weight(1f)) {
                                                // The title shown is the result of
                                                // listChannelDisplayTitle on the stream name, not
                                                // the raw name.
                                                Text(listChannelDisplayTitle(s.name), color = SpecterColors.textHigh,
                                                    style = MaterialTheme.typography.bodySmall,
                                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                                                // nowNextLines is called for each visible tile on
                                                // every composition. When it returns null, the
                                                // second line is left out and the tile is one text
                                                // line tall.
                                                val nowNext = activity.nowNextLines(s.id)
                                                if (nowNext != null) {
                                                    Text(nowNext, color = SpecterColors.textLow,
                                                        style = MaterialTheme.typography.labelSmall,
                                                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                                                }
                                            }
                                        // The 14dp gold star is added only when isFav is true for
                                        // this id. It has no content description.
                                        if (activity.isFav(s.id)) Icon(
                                                painterResource(R.drawable.ic_star), null,
                                                tint = SpecterColors.gold, modifier = Modifier.size(14.dp)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        // This is the same 12dp gap as before the channel column.
                        Spacer(Modifier.width(12.dp))
                        // Preview
                        Column(
                            Modifier.weight(2.2f).fillMaxHeight(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The modifier order matters here. clip comes before background, so
                            // the black fill follows the rounded tile shape. The border is drawn
                            // on the clipped box. clickable is last, so a tap on the focused
                            // preview calls openFullscreen.
                            Box(
                                Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(shapeTile)
                                    .background(Color.Black).border(1.dp, SpecterColors.glassBorder, shapeTile)
                                    .specterFocus(shapeTile)
                                    .clickable { activity.openFullscreen() },
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // The factory runs only when the view first enters composition,
                                // and there is no update lambda, so recompositions never touch the
                                // player view. Android throws if a View that still has a parent is
                                // added to another one, which is why the removal comes before the
                                // view is returned.
                                AndroidView(
                                    factory = { _ ->
                                        // Detach the shared player host from any previous parent first.
                                        val v = activity.ensureHost()
                                        (v.parent as? ViewGroup)?.removeView(v)
                                        v
                                    },
                                    modifier = Modifier.fillMaxSize()
                                )
                                // This overlay is declared after the AndroidView inside the same
                                // Box, so the dots are drawn on top of the video.
                                if (activity.loading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    LoadingDots()
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                            // A long channel name scrolls with basicMarquee instead of being cut
                            // off, and it stays on a single line.
                            Text(activity.previewName, color = SpecterColors.textHigh, style = MaterialTheme.typography.titleMedium,
                                maxLines = 1, modifier = Modifier.basicMarquee())
                            // isNotBlank hides both the EPG text and its 3dp spacer when the
                            // string is empty or whitespace only.
                            if (activity.previewEpg.isNotBlank()) {
                                Spacer(Modifier.height(3.dp))
                                Text(activity.previewEpg, color = SpecterColors.textMid, style = MaterialTheme.typography.bodySmall,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                            // The action buttons sit 12dp below the text block, whether or not the
                            // EPG lines were shown.
                            Spacer(Modifier.height(12.dp))
                            // Actions row
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top) {
                                // This button does the same thing as tapping the preview box.
                                activity.PreviewButton(R.drawable.ic_fullscreen, { activity.openFullscreen() })
                                // An explicit Intent starts GuideComposeActivity as a separate
                                // screen on top of this one.
                                activity.PreviewButton(R.drawable.ic_list, { activity.startActivity(Intent(activity, GuideComposeActivity::class.java)) })
                                // When previewStream is null, the let is skipped and the click
                                // does nothing.
                                activity.PreviewTextButton(stringResource(R.string.epg_guide), {
                                    activity.previewStream?.let { activity.showEpg(it) }
                                })
                                // The icon is chosen from previewIsFav, not from isFav, so it
                                // changes only once the activity updates previewIsFav after
                                // toggleFav. The click is a no-op when previewStream is null.
                                activity.PreviewButton(
                                    if (activity.previewIsFav) R.drawable.ic_star_fill else R.drawable.ic_star,
                                    { activity.previewStream?.let { activity.toggleFav(it) } },
                                )
                                // The recall button is shown only when hasPrev is true. Even then,
                                // a null prevStream makes the click do nothing.
                                if (activity.hasPrev) {
                                    activity.PreviewButton(R.drawable.ic_recall, {
                                        activity.prevStream?.let { p -> activity.selectChannel(p, true) }
                                    })
                                }
                            }
                        }
                    }

    }
}
