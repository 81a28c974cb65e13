/*
 * Attach starts a main-looper tick that shifts the player position by offsetMs, finds the covering
 * cue and renders any change; detach stops it and blanks any shown text. Cues must be sorted by
 * startMs.
 */
package com.eldenix.specter8k

import android.os.Handler
import android.os.Looper

/** Renders fallback subtitle cues in sync with the player position, polling every 200 ms. */
class FallbackSubController(private val render: (String?) -> Unit, private val positionMs: () -> Long) {
    @Volatile var offsetMs: Long = 0
    private val handler = Handler(Looper.getMainLooper())
    private var cues: List<SubCue> = emptyList()
    @Volatile var active = false
        private set
    private var lastShown: String? = null

    fun attach(newCues: List<SubCue>, offset: Long) {
        cues = newCues; offsetMs = offset; active = true; lastShown = null
        // Removing first keeps a repeat attach from running two tick loops.
        handler.removeCallbacks(tick); handler.post(tick)
    }
    fun detach() { active = false; handler.removeCallbacks(tick); if (lastShown != null) { lastShown = null; render(null) } }

    private val tick = object : Runnable { override fun run() {
        if (!active) return
        val pos = positionMs() + offsetMs
        val text = findCue(pos)?.text
        if (text != lastShown) { lastShown = text; render(text) }   // render only on change
        handler.postDelayed(this, 200)
    } }

    private fun findCue(pos: Long): SubCue? {
        var lo = 0; var hi = cues.size - 1; var best = -1
        while (lo <= hi) { val mid = (lo + hi) / 2; val c = cues[mid]
            // In a gap, best ends at the last cue starting before pos and is then rejected: cues
            // 0–1000 and 2000–3000 at pos 1500 yield null.
            if (pos < c.startMs) hi = mid - 1 else if (pos < c.endMs) return c else { best = mid; lo = mid + 1 } }
        return cues.getOrNull(best)?.takeIf { pos in it.startMs until it.endMs }
    }
}
