package com.eldenix.specter8k

/**
 * Clean raw playlist titles.
 *
 * Some IPTV providers append technical tags to `movie_name`.
 * We strip separator-delimited segments that consist only of known tags
 * and digit counts, and KEEP segments that look like a real title.
 */

private val STRONG_TAGS = setOf(
    "", "", "", "", "", "", "", "", "", "", "", "", "", "",
)

/** Returns true if a single segment looks like junk (language/tech) rather than a real title. */
private fun isTagSegment(seg: String): Boolean {
    val tokens = seg.split(*charArrayOf())
        .map { it.trim().uppercase() }
        .filter { it.isNotEmpty() }
    if (tokens.isEmpty()) return true
    // If EVERY token is either a known junk tag or a digit count -> junk
    var strongHits = 0
    for (t in tokens) {
        if (t in STRONG_TAGS) { strongHits++; continue }
        if (t in WEAK_TAGS) continue
        // pure digits are noise
        if (t.all { it.isDigit() }) continue
        // unknown token -> could be a real title word, keep whole segment
        return false
    }
    return strongHits > 0 // at least one strong junk signal required
}

private val WEAK_TAGS = setOf(
    "", "", "", "", "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "", "", "", "", "",
)

/**
 * Clean a raw title string. Splits on common separators, drops junk tag
 * segments, keeps the meaningful title part(s).
 */
fun specterCleanTitle(raw: String): String {
    var t = raw.trim()
    if (t.isEmpty()) return t

    // Split on common separators commonly used to delimit metadata
    val parts = t.split(" - ", " | ", "")
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    if (parts.size < 2) return t // nothing smart to do

    // Drop tag segments entirely
    val kept = parts.filterNot { isTagSegment(it) }

    if (kept.isEmpty()) return t
    return kept.joinToString(" - ")
}

/**
 * Special cleaning for episode titles: removes episode markers and the
 * series name, then drops tag segments.
 */
fun specterCleanEpisodeTitle(raw: String, seriesTitle: String): String {
    var t = raw
    t = t.replace(Regex(""), " - ")
    t = t.replace(Regex("(?i)Episode\\s*\\d+"), " - ")
    // Remove the cleaned series name
    val cleanSeries = specterCleanTitle(seriesTitle).trim()
    if (cleanSeries.isNotEmpty()) {
        t = t.replace(cleanSeries, " - ", ignoreCase = true)
    }
    // Remove the raw series name as well
    if (seriesTitle.isNotBlank()) {
        t = t.replace(seriesTitle.trim(), " - ", ignoreCase = true)
    }
    // Now filter tag segments again
    t = specterCleanTitle(t.replace(Regex(""), " "))
    return t.trim().trim(*charArrayOf())
}
