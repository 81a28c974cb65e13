package com.eldenix.specter8k

import androidx.media3.common.Tracks

/** One subtitle-track row: a label + the {@code Tracks.Group} to select
 * (may be null) + the in-group track index + the track language. */
class SubtitlePickerOpt(
    val label: String,
    val group: Tracks.Group?,
    val index: Int,
    val lang: String?,
)
