/*
 * Holds fixed composable pieces for the live session screen. Two take LazyItemScope, so they can
 * serve as lazy list items: the empty-state column and the music bar. Two small OrbeBuddy icons
 * differ only in mood, and one labelled kicker reads "Charge". Each is a val in a singleton
 * object, so every caller shares the same lambda instance.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.braretix.coachsante.media.MusicBar
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.orbe.O

object ComposableSingletonsLiveSessionOrbe {
  // État vide : aucune séance en cours.
  internal val lambda_1409268627: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(
            start = 0.dp,
            top = 60.dp,
            end = 0.dp,
            bottom = 0.dp
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // spacedBy puts 10 dp between each of the three children, and the 60 dp top padding moves
      // the whole block down within its list item.
      OrbeBuddy(
          mood = BuddyMood.NEUTRAL,
          size = 72.dp
      )
      Text(
          text = "Aucune s\u00e9ance en cours",
          style = muSora(
              size = 22,
              weight = FontWeight.Bold
          )
      )
      // The hint uses size 14 and the O.text2 color, unlike the bold size-22 title above it.
      Text(
          text = "D\u00e9marre une s\u00e9ance depuis l'onglet Activit\u00e9.",
          style = muInter(
              size = 14.0f,
              color = O.text2
          )
      )
    }
  }

  internal val lambda1389271408: @Composable LazyItemScope.() -> Unit = {
    MusicBar(modifier = Modifier.padding(
        start = 0.dp,
        top = 10.dp,
        end = 0.dp,
        bottom = 0.dp
    ))
  }

  /**
   * Same 18 dp size as the NEUTRAL variant below, so the two can swap without shifting the layout.
   */
  internal val lambda_1217915451: @Composable () -> Unit = {
    OrbeBuddy(
        mood = BuddyMood.THINKING,
        size = 18.dp
    )
  }

  internal val lambda_634876635: @Composable () -> Unit = {
    OrbeBuddy(
        mood = BuddyMood.NEUTRAL,
        size = 18.dp
    )
  }

  /**
   * MuKicker takes its arguments by position: the label, the O.effortSoft color, then 11.0f and
   * 1.0f, in MuKicker's parameter order.
   */
  internal val lambda1994440924: @Composable () -> Unit = {
    MuKicker(
        "Charge",
        O.effortSoft,
        11.0f,
        1.0f
    )
  }
}
