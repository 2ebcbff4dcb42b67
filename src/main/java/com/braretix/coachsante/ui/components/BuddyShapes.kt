/*
 * Holds shared vector paths written as SVG path-data strings. Each property is parsed into a
 * Compose Path only on first read, then the same Path is returned.
 */
package com.braretix.coachsante.ui.components

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

/** Tracés SVG partagés, analysés à la première utilisation. */
internal object BuddyShapes {
    /**
     * Parses the path-data string into nodes and converts them to a Path; lazy ensures this runs
     * once per property.
     */
    private fun svg(d: String): Path = PathParser().parsePathString(d).toPath()

    val teaseBrow by lazy { svg("M78 74 Q86 64 95 70") }

    /**
     * Paired left and right paths mirror each other around x = 100.
     */
    val zenWaveL by lazy { svg("M58 40 Q52 48 58 56") }
    val zenWaveR by lazy { svg("M142 40 Q148 48 142 56") }

    val cheerBand by lazy { svg("M58 66 Q100 34 142 66") }
    val cheerTrim by lazy { svg("M60 64 Q100 38 140 64") }

    val sageBrowL by lazy { svg("M74 76 Q84 66 96 72 Q90 70 86 74") }
    val sageBrowR by lazy { svg("M126 76 Q116 66 104 72 Q110 70 114 74") }
    val sageLines1 by lazy { svg("M80 106 Q87 110 94 106 M106 106 Q113 110 120 106") }
    val sageLines2 by lazy { svg("M82 111 Q87 114.5 92 111 M108 111 Q113 114.5 118 111") }

    /**
     * Two relative arcs, radius 9 then 7, return to the start point and close, giving a crescent
     * outline.
     */
    val moon by lazy { svg("M150 34 a9 9 0 1 0 8 13 a7 7 0 1 1 -8 -13 z") }
}
