package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.HrZones
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeHorizon
import com.braretix.coachsante.ui.orbe.OrbeZoneBar
import com.braretix.coachsante.ui.theme.Lucide
import kotlin.math.roundToInt

@Composable
private fun ColumnScope.EffortDetailGlowContent(metrics: DayMetrics?, state: State<HealthState>) {
    val dm = metrics
    // En-tête : zones cardiaques, avec FC max et FC de repos du profil.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Lucide.heartPulse, null, Modifier.size(18.dp), O.accent(0xFFFF8A80))
        Spacer(Modifier.width(8.dp))
        Text("Zones cardiaques", Modifier.weight(1f), style = OType.section)
        Text(
            "FC max ${state.value.ref.hrMax.roundToInt()} · repos ${state.value.ref.restingHr.roundToInt()}",
            style = OType.small.copy(color = O.text3),
        )
    }

    // A null day and a day with no heart-rate samples both show only the empty message.
    if ((dm?.hrSamples ?: 0) == 0) {
        Text(
            "Pas de fréquence cardiaque reçue ce jour-là.",
            Modifier.padding(top = 12.dp),
            style = OType.caption,
        )
    } else {
        // dm is non-null here: a null dm counts as 0 samples and takes the empty branch above.
        val mins = dm!!.zoneMinutes
        val zoneLabels = HrZones.labels(state.value.ref)
        // Les barres sont relatives à la zone la plus chargée (au moins 1 min).
        val maxMin = (1..5).maxOf { mins.getOrElse(it) { 0.0 } }.coerceAtLeast(1.0)
        // Indexed by zone number minus one, zone 1 first.
        val zoneColors = listOf(
            O.accent(0xFF5BA8FF), O.accent(0xFF5BD68A), O.accent(0xFFFFC94A),
            O.accent(0xFFFF8A3D), O.accent(0xFFFF6B6B),
        )
        Column(Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (z in 5 downTo 1) {               // la zone la plus haute en premier
                val minutes = mins.getOrElse(z) { 0.0 }.roundToInt()
                // Bar length is rounded minutes over maxMin: with zones 1 to 5 at 10, 30, 5, 0 and
                // 0 min, Z2 is full and Z1 is a third.
                OrbeZoneBar(
                    "Z$z",
                    (minutes / maxMin).toFloat(),
                    zoneColors[z - 1],
                    F.hm(minutes),
                    zoneLabels.getOrNull(z)?.replace("≥", ">"),
                )
            }
        }
        // Temps passé sous la zone 1 (index 0), sans barre.
        OrbeHorizon(Modifier.padding(top = 12.dp))
        Row(
            Modifier.fillMaxWidth().padding(top = 9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text("Sous les zones · vie quotidienne", Modifier.weight(1f), style = OType.small)
            Text(
                F.hm(mins.getOrElse(0) { 0.0 }.roundToInt()),
                style = OType.numberSmall.copy(color = O.w(0xFFD6D7E0), fontSize = 12.sp),
            )
        }
    }

    // Under one minute the note stays hidden. dm is non-null inside, since a null dm reads as 0.0.
    if ((dm?.lightMinutes ?: 0.0) >= 1.0) {
        Text(
            "Activité légère (marche, sous la zone 1) : " +
                "${dm!!.lightMinutes.roundToInt()} min, comptées pour moitié dans l'effort.",
            Modifier.padding(top = 8.dp),
            style = OType.small.copy(color = O.text3),
        )
    }

    // Indique l'origine des zones : seuils réglés dans le profil, ou calcul Karvonen.
    val tail = state.value.ref.zoneBpm?.let { z ->
        "Zones personnalisées : zone 1 dès ${z[0]} bpm, puis ${z[1]}, ${z[2]}, ${z[3]} et ${z[4]} bpm " +
            "(Réglages › Profil)."
    } ?: (
        "Zones calculées sur ta FC de réserve (Karvonen)" +
            (if (state.value.hrMaxDefault) ", FC max par défaut : âge non renseigné" else "") + "."
        )
    // When set, zoneBpm must hold at least five thresholds, zone 1 first, or the indexing above
    // fails.
    Text(tail, Modifier.padding(top = 6.dp), style = OType.small.copy(color = O.text3))
}
