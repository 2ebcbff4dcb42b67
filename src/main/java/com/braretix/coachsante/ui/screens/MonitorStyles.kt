package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.Measure
import com.braretix.coachsante.scoring.Measures
import com.braretix.coachsante.ui.Better
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.expRangeF
import com.braretix.coachsante.ui.rangeF
import com.braretix.coachsante.ui.statusFor
import com.braretix.coachsante.ui.statusForLog
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.InfoDot
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate

/** Titre de la section des signaux. */
internal const val SIGNALS_TITLE = "Tes signaux"

private val plateShape = RoundedCornerShape(24.dp)

/** Mesure affichée par une tuile de signe vital (clé stable), si elle en est une. */
fun vitalMeasure(key: String): Measure? = when (key) {
    "hrv" -> Measure.HRV
    "rhr" -> Measure.RESTING_HR
    "resp" -> Measure.RESPIRATION
    "spo2" -> Measure.SPO2
    "temp" -> Measure.TEMPERATURE
    "night_hr" -> Measure.NIGHT_HR
    else -> null
}

/**
 * Signes vitaux qu'on doit afficher, ordre stable : ceux que [Measures.visible] laisse passer
 * (les tuiles sans mesure associée restent toujours). ([allVitals] = liste complète.)
 */
internal fun vitals(state: HealthState, date: LocalDate): List<Vital> =
    allVitals(state, date).filter { vital -> vitalMeasure(vital.key)?.let { Measures.visible(state, it) } ?: true }

/**
 * Les six signes vitaux du corps. Ranges selon la forme de la baseline (log pour la VFC).
 */
fun allVitals(state: HealthState, date: LocalDate): List<Vital> {
    // A missing day leaves every current value null, but week() still looks up each earlier day on
    // its own.
    val d = state.day(date)
    // With no score for this date, every status and range below gets a null baseline.
    val b = state.score(date)?.baselines
    // Valeurs des 7 derniers jours, du plus ancien au jour affiché.
    fun week(f: (DayMetrics) -> Double?): List<Float?> =
        (6 downTo 0).map { back -> state.day(date.minusDays(back.toLong()))?.let(f)?.toFloat() }
    // The displayed temperature text comes from SkinTempTile, while the status, range, plotted
    // value and week still use skinTempDelta.
    val skinTemp = SkinTempTile.of(state, date)
    // The HRV baseline is on a log scale, so its status and range use the log variants while the
    // tile shows raw ms. Night HR passes a null last argument, unlike the other five tiles.
    return listOf(
        Vital("Respiration", "Resp.", Lucide.wind,
            d?.respiratory?.let(F::n1), "/min",
            statusFor(d?.respiratory, b?.respiratory), b?.respiratory?.let { rangeF(it) },
            d?.respiratory?.toFloat(), week { it.respiratory }, "resp", "frequence_respiratoire"),
        Vital(
            if (d?.restingHrEstimated == true) "FC au repos (estimée)" else "FC au repos",
            "FC repos", Lucide.heartPulse, d?.restingHr?.let(F::n1), "bpm",
            statusFor(d?.restingHr, b?.restingHr, better = Better.LOWER), b?.restingHr?.let { rangeF(it) },
            d?.restingHr?.toFloat(), week { it.restingHr }, "rhr", "fc_repos",
        ),
        Vital("VFC", "VFC", Lucide.activity, d?.hrv?.let(F::n0), "ms", statusForLog(d?.hrv, b?.lnHrv),
            b?.lnHrv?.let { expRangeF(it) }, d?.hrv?.toFloat(), week { it.hrv }, "hrv", "vfc"),
        Vital("SpO2", "SpO2", Lucide.droplet, d?.spo2?.let(F::n1), "%",
            statusFor(d?.spo2, b?.spo2, better = Better.HIGHER), b?.spo2?.let { rangeF(it) },
            d?.spo2?.toFloat(), week { it.spo2 }, "spo2", "spo2"),
        Vital("FC nocturne", "FC nuit", Lucide.moon, d?.nightHr?.let(F::n1), "bpm",
            statusFor(d?.nightHr, b?.nightHr, better = Better.LOWER), b?.nightHr?.let { rangeF(it) },
            d?.nightHr?.toFloat(), week { it.nightHr }, "night_hr", null),
        Vital("Temp. poignet", "Temp.", Lucide.thermometer,
            skinTemp.value,
            "°C", statusFor(d?.skinTempDelta, b?.skinTemp), b?.skinTemp?.let { rangeF(it) },
            d?.skinTempDelta?.toFloat(), week { it.skinTempDelta }, "temp", "temperature_poignet"),
    )
}

/**
 * Ligne discrète sous « Tes signaux » : ce que la montre n'envoie pas, avec ℹ donnant le
 * pourquoi de chaque mesure. Rien si tout est disponible.
 * [onManage] est appelé au clic sur « Gérer ».
 */
@Composable
internal fun MissingMeasuresLine(missing: List<Measure>, onManage: () -> Unit) {
    // With nothing missing, nothing is composed and the row takes no space.
    if (missing.isEmpty()) return
    Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the sentence the leftover width, so the info dot and « Gérer » keep
        // their natural size.
        Text("Ta montre n'envoie pas ${Measures.list(missing)}.", Modifier.weight(1f), style = OType.micro)
        // Each measure's reason is separated from the next by a blank line.
        InfoDot(missing.joinToString("\n\n") { "${it.label} : ${it.why}" } +
            "\n\nTu peux quand même afficher une mesure pour la saisir à la main : Réglages › Données de ta montre.")
        Text(
            "Gérer",
            Modifier.coachClickable(onClick = onManage).padding(6.dp),
            style = OType.micro.copy(color = O.text, fontWeight = FontWeight.SemiBold),
        )
    }
}

/** Courbe de tendance perso + note d'interprétation. */
@Composable
private fun TrendNote(title: String, points: List<Float?>) {
    // Returns before any spacer, so the section takes no height when observe yields nothing.
    val obs = CoachReading.observe(points) ?: return
    Spacer(Modifier.height(10.dp))
    Text(title, OType.micro.copy(color = O.textFaint))
    Spacer(Modifier.height(4.dp))
    Sparkline(points = points, color = O.text, modifier = Modifier.fillMaxWidth().height(72.dp))
    Spacer(Modifier.height(6.dp))
    Text(obs.text, OType.label.copy(color = O.text))
}

/** Rangée de métadonnées d'une fiche capteur (Nuit, Sommeil, Muscle, Batterie). Omise si aucune info. */
@Composable
private fun SheetSub(n: String, v: String, h: String, runtime: String?) {
    // A non-blank runtime alone is enough to show the row, even if the other three are blank.
    val hasMeta = listOf(n, v, h).any { it.isNotBlank() } || !runtime.isNullOrBlank()
    if (!hasMeta) return
    Spacer(Modifier.height(10.dp))
    Row(Modifier.fillMaxWidth().background(O.surface, RoundedCornerShape(10.dp)).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        listOf("Nuit" to n, "Sommeil" to v, "Muscle" to h).forEach { (k, v) ->
            Column(Modifier.weight(1f)) {
                Text(k, OType.micro.copy(color = O.textFaint))
                Text(v, OType.value.copy(fontSize = 14.sp))
            }
        }
        Column(verticalArrangement = Arrangement.Center) {
            Text("Batterie", OType.micro.copy(color = O.textFaint))
            // Only a null runtime gets the fallback text. A blank string is shown as is.
            Text(runtime ?: "non mesurée", OType.value.copy(fontSize = 14.sp))
        }
    }
}

/** Anneau de progression orange (0..1). */
@Composable
private fun Ring(progress: Float?, size: Dp, stroke: Dp) {
    val p = progress
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
            // The track is drawn first so the coral arc paints over it. A start of -90° puts the
            // arc's origin at the top.
            drawArc(O.line, -90f, 360f, false, style = androidx.compose.ui.graphics.drawscope.Stroke(stroke.toPx()))
            // A null progress draws only the grey track. Coercion maps 1.4 to a full circle and
            // -0.2 to no arc.
            p?.let {
                drawArc(
                    O.coral, -90f, 360f * it.coerceIn(0f, 1f), false,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(stroke.toPx()),
                )
            }
        }
        // The icon takes half the ring's size, so a 48 dp ring gets a 24 dp icon.
        Icon(Lucide.bluetooth, null, Modifier.size(size * 0.5f), tint = O.textSoft)
    }
}
