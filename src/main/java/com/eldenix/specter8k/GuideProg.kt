package com.eldenix.specter8k

/** One programme: [startMs]/[endMs] epoch millis. */
data class GuideProg(val title: String, val startMs: Long, val endMs: Long)
