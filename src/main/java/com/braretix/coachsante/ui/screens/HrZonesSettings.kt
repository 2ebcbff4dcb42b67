/*
 * Shows and edits the profile's heart-rate zones. hrZonesSummary turns the stored custom list into
 * one line of text, or an "automatic" label when there is none. HrZonesSheet keeps each zone's
 * lower bound as text, re-parses every field on each recomposition, and only lets the user save
 * once every field is numeric and Profile.validZones accepts the list. Saving passes either the
 * parsed list or null (which means automatic zones) to the caller through onSave.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.braretix.coachsante.data.prefs.Profile
import com.braretix.coachsante.ui.components.CoachSheet
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.Ink

/** Résumé des zones cardiaques du profil. */
fun hrZonesSummary(p: Profile): String {
  // The list is read at indices 0 to 4, so it must hold at least five values or this throws.
  val custom = p.hrZonesBpm
  return if (custom != null) {
    "Personnalisées · Z1 ${custom[0]} · Z2 ${custom[1]} · Z3 ${custom[2]} · Z4 ${custom[3]} · Z5 ${custom[4]} bpm"
  } else {
    "Automatiques (% de la FC de réserve)"
  }
}

// ---------------------------------------------------------------------------
// Bottom sheet d'édition des zones cardiaques
// ---------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HrZonesSheet(
  current: List<Int>?,
  onDismiss: () -> Unit,
  onSave: (List<Int>?) -> Unit,
) {
  // With no custom zones, the defaults fill the fields. Pressing save then stores them as an
  // explicit custom list.
  val start = current ?: Profile.DEFAULT_ZONES
  // remember has no key, so edits survive recomposition. A different current passed in while the
  // sheet is open does not reset the fields.
  val values = remember { mutableStateOf(start.map { it.toString() }) }
  // An empty or partly typed field parses to null, and so does any number the field filter lets
  // through that toIntOrNull rejects.
  val parsed = values.value.map { it.toIntOrNull() }
  val allNumeric = parsed.all { it != null }
  // allNumeric must pass before filterNotNull. Otherwise fields "100", "", "130" would collapse to
  // [100, 130], and the shorter list would be validated as if it were complete.
  val valid = allNumeric && Profile.validZones(parsed.filterNotNull())
  val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)

  CoachSheet(onDismiss = onDismiss, sheetState = state, containerColor = Ink.sheet) {
    Column(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = 20.dp)
        .navigationBarsPadding()
        .padding(top = 18.dp, bottom = 16.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      Text(
        "Zones cardiaques",
        style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = O.text),
      )
      Text(
        "FC à partir de laquelle commence chaque zone. En dessous de la zone 1 : zone 0.",
        style = TextStyle(fontSize = 13.sp, color = O.text2),
      )
      // One row is drawn per entry in values, so the row count matches the length of the starting
      // list.
      values.value.forEachIndexed { i, v ->
        Row(
          Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(O.w(0x0FFFFFFF))
            .border(1.dp, O.w(0x24FFFFFF), RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text("Zone ${i + 1} à partir de", Modifier.weight(1f),
            style = TextStyle(fontSize = 15.sp, color = O.text))
          // A fresh list is built and assigned so the state changes and the sheet recomposes. For
          // example, typing "1a234" keeps only "123".
          BasicTextField(
            value = v,
            onValueChange = { s ->
              // Chiffres uniquement, trois au plus
              val list = values.value.toMutableList()
              list[i] = s.filter { it.isDigit() }.take(3)
              values.value = list
            },
            modifier = Modifier.width(56.dp),
            textStyle = TextStyle(
              fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = O.text,
              fontFeatureSettings = "tnum", textAlign = TextAlign.End,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            cursorBrush = SolidColor(O.text),
          )
          Text(" bpm", style = TextStyle(fontSize = 14.sp, color = O.text2))
        }
      }
      // The error also shows while a field is empty, because valid is false then too.
      if (!valid) {
        Text(
          "Chaque zone doit commencer plus haut que la précédente (entre 60 et 230 bpm).",
          style = TextStyle(fontSize = 13.sp, color = O.text(0xFFFF7A6B)),
        )
      }
      Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Null means the custom zones are dropped and the profile falls back to automatic zones.
        // The sheet never calls onDismiss itself after a save.
        SheetButton("Zones automatiques", primary = false, Modifier.weight(1f)) {
          onSave(null)
        }
        // The button is enabled only when valid is true, so filterNotNull here drops nothing and
        // the full list is saved.
        SheetButton("Enregistrer", primary = true, Modifier.weight(1f), enabled = valid) {
          onSave(parsed.filterNotNull())
        }
      }
    }
  }
}

/**
 * The button is a styled Box rather than a Material button. Its look and whether it responds both
 * follow enabled and primary.
 */
@Composable
private fun SheetButton(
  label: String,
  primary: Boolean,
  modifier: Modifier,
  enabled: Boolean = true,
  onClick: () -> Unit,
) {
  // A disabled button gets no click modifier, so taps on it do nothing, and it uses the neutral
  // fill.
  Box(
    modifier
      .height(50.dp)
      .clip(RoundedCornerShape(16.dp))
      .background(
        if (enabled && primary) O.accent(0xFFFFC94A) else O.w(0x14FFFFFF),
      )
      .then(if (enabled) Modifier.coachClickable(onClick = onClick) else Modifier),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      label,
      style = TextStyle(
        fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        color = when {
          // enabled is checked first, so a disabled primary button gets the dimmed label colour
          // and not the dark one.
          !enabled -> O.w(0x66FFFFFF)
          primary -> O.surface(0xFF14110F)
          else -> O.text
        },
      ),
    )
  }
}
