/*
 * Holds fixed composable lambdas as fields of one object, so the strength screen's lazy list can
 * pass the same instances as item content instead of building new lambdas. emptyRoutinesItem wraps
 * emptyRoutinesContent in a MuPlate, while historyHeaderItem and readingBannerItem each add only
 * spacing around a shared component.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.Lucide

// Shared composable content used by the strength screen's lazy list.
internal object ComposableSingletonsStrengthOrbe {
  // Plate content shown when no routine exists yet.
  val emptyRoutinesContent: @Composable ColumnScope.() -> Unit = {
    Row(
      modifier = Modifier.padding(16.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // A 40dp circular badge with the icon centered; the background color comes from O.accent
      // with a fixed argument.
      Box(
        modifier = Modifier
          .size(40.dp)
          .clip(CircleShape)
          .background(O.accent(536840765L)),
        contentAlignment = Alignment.Center,
      ) {
        // A null contentDescription lets accessibility services skip the icon.
        Icon(
          Lucide.ListChecks,
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = O.effortSoft,
        )
      }
      // weight(1f) gives the text column the row width left after the 40dp badge and 12dp gap, so
      // long text wraps rather than pushing the row wider.
      Column(modifier = Modifier.weight(1f)) {
        Text("Aucune routine", style = muInter(15f, FontWeight.SemiBold))
        Text(
          "Cr\u00e9e une routine pour encha\u00eener tes s\u00e9ances habituelles.",
          style = muInter(12f, color = O.text2),
        )
      }
    }
  }

  /**
   * The Row's 16dp padding adds to MuPlate's 24dp.
   */
  val emptyRoutinesItem: @Composable LazyItemScope.() -> Unit = {
    MuPlate(padding = 24.dp, content = emptyRoutinesContent)
  }

  val historyHeaderItem: @Composable LazyItemScope.() -> Unit = {
    MuSection(
      "Historique",
      Modifier.padding(top = 22.dp, bottom = 10.dp),
    )
  }

  /**
   * The Box only adds 10dp of space below ReadingBanner.
   */
  val readingBannerItem: @Composable LazyItemScope.() -> Unit = {
    Box(modifier = Modifier.padding(bottom = 10.dp)) {
      ReadingBanner()
    }
  }
}
