/*
 * Lays out the inside of one category tile as a top-aligned column: a row with the index chip and,
 * for locked categories, a gold lock icon, then the category name, then a formatted count only
 * when the shared counts map holds this category's id. Because the counts state's value is read
 * during composition, the tile recomposes whenever that map is replaced.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.IsoChip
import com.eldenix.specter8k.ui.SpecterColors

/**
 * Content of a category tile: index chip with a lock icon for locked
 * categories, then the category name and, when known, its count.
 */
@Composable
internal fun CategoryGlassBoxContent(
    cat: Category,
    index: Int,
    locked: Boolean,
    counts: MutableState<Map<String, Int>>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IsoChip(index)
            // The weighted spacer takes the row's leftover width, pushing the lock icon to the far
            // end while the chip stays at the start.
            Spacer(Modifier.weight(1f))
            if (locked) {
                Icon(
                    painter = painterResource(R.drawable.ic_lock),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = SpecterColors.gold
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // Long names wrap to at most two lines and end in an ellipsis, which keeps the tile's text
        // height bounded.
        Text(
            text = cat.name,
            color = SpecterColors.textHigh,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        // A missing id yields null, so both the spacer and the count text are skipped; a count of
        // zero still shows, since only absence hides it.
        counts.value[cat.id]?.let { n ->
            Spacer(Modifier.height(4.dp))
            Text(
                text = Ui.fmtCount(n),
                color = SpecterColors.textDim,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
