/*
 * Keeps four fixed pieces of chat UI as composable lambdas with a LazyItemScope receiver, so each
 * can be passed directly as the content of a lazy list item. Because they are vals of an object,
 * each lambda is built once and the same instance is reused. Two are loading placeholders built
 * from ThinkingLine bars. The other two are centred blocks that pair an OrbeBuddy with a title and
 * a caption. None takes arguments, so their text and sizes are fixed.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.ThinkingLine

/** Blocs statiques du chat. */
internal object CoachOrbeSingletons {

    /**
     * One shape is used for both the clip and the border, so the fill and its outline share the
     * same 28dp corners. The clip comes before the background so the fill is cut to those corners.
     * Padding comes after the border, so the 18dp inset sits inside the outline.
     */
    val thinkingCard: @Composable LazyItemScope.() -> Unit = {
        val shape = RoundedCornerShape(28.dp)
        val mod = Modifier
            .osWide()
            .clip(shape)
            .background(osPlate(0.78f))
        Column(
            modifier = mod
                .border(1.dp, osWhite(0.09f), shape)
                .padding(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ThinkingLine()
            // After one default bar, the next two span 70% and 85% of the column width, so the
            // bars end at uneven points.
            ThinkingLine(Modifier.fillMaxWidth(0.7f))
            ThinkingLine(Modifier.fillMaxWidth(0.85f))
        }
    }

    val emptyPoints: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            OrbeBuddy(BuddyMood.THINKING, 80.dp)
            Spacer(Modifier.height(14.dp))
            Text("Aucun point", style = OType.section)
            Text(
                "Les points arrivent selon tes points de suivi (heure fixe, après une activité, au réveil) et le bilan du dimanche soir.",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                style = OType.caption,
                textAlign = TextAlign.Center,
            )
        }
    }

    /**
     * This is a lighter placeholder: two bars, the second at 60% width, with no plate, border or
     * horizontal fill.
     */
    val thinkingCardShort: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(top = 24.dp),
        ) {
            ThinkingLine()
            ThinkingLine(Modifier.fillMaxWidth(0.6f))
        }
    }

    /**
     * It uses the same layout as emptyPoints, but with a happy buddy at 84dp, a sheetTitle
     * heading, 40dp of space above and 12dp below.
     */
    val askIntro: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 40.dp, bottom = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            OrbeBuddy(BuddyMood.HAPPY, 84.dp)
            Spacer(Modifier.height(14.dp))
            Text("Pose ta question", style = OType.sheetTitle)
            Text(
                "Halyn lit tes scores, nuits, séances, journal et programme (agrégats uniquement). Il peut modifier ton programme, pas tes données de santé.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                style = OType.caption,
                textAlign = TextAlign.Center,
            )
        }
    }
}
