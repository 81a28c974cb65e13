package com.eldenix.specter8k

/** One subtitle cue, times in ms. */
data class SubCue(val startMs: Long, val endMs: Long, val text: String)
