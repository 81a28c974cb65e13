/*
 * Mutable stage position and height, which TvHeroStageResponder reads when deciding how far to
 * scroll.
 */
package com.eldenix.specter8k

class TvHeroStageGeom {
    var topPx: Float = 0.0f
    var heightPx: Int = 0
}
