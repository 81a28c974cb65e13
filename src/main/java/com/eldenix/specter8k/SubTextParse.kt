/*
 * Turns subtitle text with "-->" timing lines into a list of SubCue sorted by start time, and
 * writes cues back out as numbered SRT blocks. parse reads each timing line with parseTime and
 * gathers the lines after it as the cue body. pushCue keeps a cue only when its cleaned text is
 * non-empty and its end is after its start.
 */
package com.eldenix.specter8k

object SubTextParse {
    /**
     * Unparsable fields count as zero, and input with no colon gives 0; for example "01:02:03,5"
     * becomes ((1*60+2)*60+3)*1000+500 = 3723500.
     */
    private fun parseTime(raw: String): Long {
        val t = raw.trim().replace(',', '.')
        val parts = t.split(':')
        if (parts.size < 2) return 0
        val secParts = parts.last().split('.')
        val sec = secParts.getOrNull(0)?.toLongOrNull() ?: 0L
        val ms = (secParts.getOrNull(1) ?: "0").padEnd(3, '0').take(3).toLongOrNull() ?: 0L
        val min = parts[parts.size - 2].toLongOrNull() ?: 0L
        val hr = if (parts.size >= 3) parts[parts.size - 3].toLongOrNull() ?: 0L else 0L
        return ((hr * 60 + min) * 60 + sec) * 1000 + ms
    }

    private fun cleanCueText(raw: String): String =
        raw.replace(Regex(""), "")
            .replace(Regex(""), "")
            .trim()

    /** Parse `-->` cue blocks (SRT/WebVTT). Returns cues sorted by start time. */
    fun parse(text: String): List<SubCue> {
        val out = mutableListOf<SubCue>()
        // CRLF and lone CR line endings both become LF, so splitting on '\n' works for any line
        // ending.
        val lines = text.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        var i = 0
        fun pushCue(start: Long, end: Long, body: String) {
            val clean = cleanCueText(body)
            if (clean.isNotEmpty() && end > start) out += SubCue(start, end, clean)
        }
        while (i < lines.size) {
            val line = lines[i]
            if (line.contains("-->")) {
                // Timing line: "<start> --> <end> ..."
                val parts = line.split("-->")
                if (parts.size >= 2) {
                    val start = parseTime(parts[0])
                    // Only the first space-separated token after the arrow is read as the end
                    // time, so anything later on the line is dropped.
                    val end = parseTime(parts[1].trim().split(' ')[0])
                    val body = StringBuilder()
                    i++
                    while (i < lines.size && lines[i].isNotBlank()) {
                        if (body.isNotEmpty()) body.append('\n')
                        body.append(lines[i])
                        i++
                    }
                    pushCue(start, end, body.toString())
                    // The continue skips the i++ below, because i already points past the body.
                    continue
                }
            }
            i++
        }
        // sortBy is stable, so cues with the same start time keep their order from the file.
        if (out.size > 1) out.sortBy { it.startMs }
        return out
    }

    private fun fmtTime(ms: Long): String {
        val h = ms / 3_600_000
        val m = (ms % 3_600_000) / 60_000
        val s = (ms % 60_000) / 1000
        val x = ms % 1000
        return "".format(h, m, s, x)
    }

    /** Re-serialize cues to SRT. */
    fun toSrt(cues: List<SubCue>): String {
        val sb = StringBuilder()
        // Cue numbers start at 1, and line breaks in the text become spaces, so each cue has one
        // text line.
        cues.forEachIndexed { idx, c ->
            sb.append(idx + 1).append('\n')
                .append(fmtTime(c.startMs)).append(" --> ").append(fmtTime(c.endMs)).append('\n')
                .append(c.text.replace('\n', ' ')).append("\n\n")
        }
        return sb.toString()
    }
}
