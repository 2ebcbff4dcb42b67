/*
 * Maps a Tone to CoachColors surfaces: NIGHT selects the night background and cards, while DEFAULT
 * selects the regular ones.
 */
package com.braretix.coachsante.ui.theme

import androidx.compose.ui.graphics.Color

/** Surface tone for night/day screens. Pure palette lookup. */
enum class Tone {
    DEFAULT, NIGHT;

    /**
     * These computed getters read CoachColors on every access rather than storing a color in the
     * enum constant.
     */
    val background: Color get() = if (this == NIGHT) CoachColors.nightBackground else CoachColors.background
    val card: Color get() = if (this == NIGHT) CoachColors.nightCard else CoachColors.card
    val cardRaised: Color get() = if (this == NIGHT) CoachColors.nightCardRaised else CoachColors.cardRaised
}
