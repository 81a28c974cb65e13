/*
 * Builds the movies or series rails screen: a header row with the title, an all-categories capsule
 * and a search button, then a body picked from three states. Loading dots or an error message
 * appear only while hasContent is false; otherwise a lazy list shows special rails, category rails
 * and a footer. Loading, failure and rail lists come in as MutableState holders the caller
 * updates, so reading their values here makes the screen recompose on change.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.GlassBox
import com.eldenix.specter8k.ui.GlassIconButton
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.specterFocus

@Composable
internal fun RailsRootContent(
        hasContent: Boolean,
        ctx: Context,
        mode: String,
        isVod: Boolean,
        loadingState: MutableState<Boolean>,
        failedState: MutableState<Boolean>,
        specialsState: MutableState<List<RailsComposeActivity.Rail>>,
        catRailsState: MutableState<List<RailsComposeActivity.Rail>>,
        openAllCategories: (Context, String) -> Unit) {
      Column(
        modifier =
          Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
      Spacer(Modifier.height(16.dp))
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          text = stringResource(if (isVod) R.string.movies else R.string.series),
          color = SpecterColors.textHigh,
          style = MaterialTheme.typography.titleLarge,
        )
        // The weighted spacer takes all free width, pushing the capsule and search button to the
        // row's right edge.
        Spacer(Modifier.weight(1f))
        // All Categories capsule.
        GlassBox(
          Modifier.specterFocus(RoundedCornerShape(20.dp), 1f).clickable {
            // ctx and mode are passed through untouched; the caller's lambda decides what opening
            // all categories means.
            openAllCategories(ctx, mode)
          },
          shape = RoundedCornerShape(20.dp),
        ) {
          Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Text(
              text = stringResource(R.string.rails_all_categories).uppercase(),
              color = SpecterColors.textMid,
              style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "›",
                color = SpecterColors.teal,
                style = MaterialTheme.typography.bodyLarge,
            )
          }
        }
        Spacer(Modifier.width(10.dp))
        GlassIconButton(
          R.drawable.ic_search_b,
          false,
          onClick = { ctx.startActivity(Intent(ctx, SearchComposeActivity::class.java)) },
        )
      }
      Spacer(Modifier.height(14.dp))
      // Loading wins over failure: with loading and failed both true and no content, dots show.
      // Once hasContent is true, neither branch applies and the rails list always renders.
      if (loadingState.value && !hasContent) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          LoadingDots()
        }
      } else if (!hasContent && failedState.value) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          Text(
            text = stringResource(R.string.load_error),
            color = SpecterColors.textMid,
            style = MaterialTheme.typography.bodyLarge,
          )
        }
      } else {
        // Special rails render first, category rails follow, then the footer.
        LazyColumn(
          modifier = Modifier.fillMaxSize(),
          contentPadding = PaddingValues(bottom = 20.dp),
          verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
          // The list is read once so keys and item content see the same snapshot; each item also
          // receives the whole list.
          val specials = specialsState.value
          // Adding the index keeps keys unique when titles repeat: two rails titled "Top" at 0 and
          // 2 get "sp:Top#0" and "sp:Top#2". The "sp:" and "cat:" prefixes keep the two groups
          // from colliding.
          itemsIndexed(specials, key = { i, rail -> "sp:${rail.title}#$i" }) { i, rail ->
            SpecialRailItem(i, rail, specials, ctx, mode)
          }
          val cats = catRailsState.value
          itemsIndexed(cats, key = { i, rail -> "cat:${rail.catId}#$i" }) { i, rail ->
            CategoryRailItem(i, rail, cats, ctx, mode)
          }
          // The footer is always the last item, so it still shows when both rail lists are empty.
          item { RailsFooter(ctx, mode) }
        }
      }
      }
}
