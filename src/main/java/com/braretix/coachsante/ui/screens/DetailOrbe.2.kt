package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.strength.PlannedEffort
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.sora
import com.braretix.coachsante.ui.rangeF
import com.braretix.coachsante.ui.statusFor
import com.braretix.coachsante.ui.workoutIcon
import java.time.LocalDate

// ───────────── Orbe (Effort — thème Braise) ─────────────

private fun LazyListScope.orbePageContent(
    day: DayMetrics?, trends: List<Trend>,
    date: LocalDate, scores: DayScores?,
    planned: PlannedEffort?, insight: @Composable (Modifier) -> Unit,
    detailDelegate: MutableState<Boolean>, stateDelegate: State<*>,
    openTrendDelegate: MutableState<Int?>
) {
    // Le cadran d'effort, seul au centre d'un conteneur pleine largeur.
    item(key = "orbe") {
        // La cible n'est affichée que lorsqu'une séance est prévue.
        val effortTarget = if (planned != null) scores?.effortTarget else null
        // Priority order: a target wins even when provisional, and gets " · provisoire" appended.
        // Without one, a missing effort reads "Étalonnage" before the provisional flag is checked.
        // Otherwise no subtitle is shown.
        val promptSub = when {
            effortTarget != null ->
                "Cible ${effortTarget.first}–${effortTarget.last}" +
                    (if (scores?.provisional == true) " · provisoire" else "")
            scores?.effort == null -> "Étalonnage"
            scores?.provisional == true -> "Provisoire"
            else -> null
        }
        // Au tap, la couronne ouvre le détail — seulement s'il y a un score concret.
        val ovr = Modifier.fillMaxWidth()
            .let { if (scores?.effort != null)
                // The dial becomes tappable only when an effort score exists, so a calibrating
                // dial never opens an empty detail. The clip keeps the tap indication circular.
                it.clip(CircleShape).coachClickable { detailDelegate.value = true } else it }
        Box(ovr, contentAlignment = Alignment.Center) {
            val effortValue = scores?.effort ?: "en étalonnage"
            ScoreDial(
                scores?.effort,
                O.effortRing,
                true,
                214.dp, 220f, 92f, 16f,
                O.surface(Color(0x591E0E16)),
                82f,
                "EFFORT", promptSub, O.effortSoft,
                58.sp,
                71.dp,
                "Effort $effortValue %" +
                    (effortTarget?.let { ", cible ${it.first} à ${it.last} %" } ?: ""),
                target = effortTarget,
                planned = planned?.effort,
                // Lever de soleil : ligne d'horizon + soleil.
                decor = { k ->
                    drawSunHorizon(
                        k, 110f, 196f,
                        O.accent(Color(0xFFFFB066)),
                        listOf(
                            O.accent(Color(0xFFFFE08A)),
                            O.accent(Color(0xFFFF8A3D)),
                        ),
                        O.effortSoft, 0.40f
                    )
                }
            )
        }
    }
    // Effort PRÉVU du créneau, statique sous le score. Valeur en Sora.
    item(key = "badge") {
        // Both badge variants share the 32 dp pill height, so the layout keeps the same size
        // whether or not a session is planned.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            val shape = RoundedCornerShape(50)
            if (planned != null) {
                Row(
                    Modifier
                        .height(32.dp)
                        .clip(shape)
                        .background(O.accent(Color(0x29FF8A3D)))
                        .border(1.dp, O.accent(Color(0x47FFC27E)), shape)
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The icon has no content description because the text beside it carries the
                    // meaning.
                    Icon(Lucide.target, null, Modifier.size(15.dp), tint = O.energy)
                    // « Effort visé » en police courante ; la valeur en SemiBold Sora (avec son %).
                    Text(buildAnnotatedString {
                        append("Effort visé ≈ ")
                        withStyle(SpanStyle(fontFamily = sora, fontWeight = FontWeight.SemiBold)) {
                            append("${planned.effort} %")
                        }
                        append(" · " + planned.label)
                    }, style = OType.caption.copy(color = O.text), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            } else {
                // Pas de séance planifiée : libellé neutre.
                Row(
                    Modifier
                        .height(32.dp)
                        .clip(shape)
                        .background(O.w(Color(0x14FFFFFF)))
                        .border(1.dp, O.w(Color(0x24FFFFFF)), shape)
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // LocalDate.now() uses the device's default time zone, so "aujourd'hui"
                    // follows the local date.
                    Text(
                        if (date == LocalDate.now()) "Pas de séance prévue aujourd'hui" else "Pas de séance prévue ce jour-là",
                        style = OType.caption.copy(color = O.w(Color(0xFFE4E2EE)))
                    )
                }
            }
        }
    }
    // Trois tuiles égales : Exercice · Énergie · FC jour.
    item(key = "tiles") {
        Row(
            Modifier.padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // ── Exercice ──
            val wouts = day?.workouts ?: emptyList()
            // maxByOrNull returns null for an empty list, so topW is null exactly when there are
            // no workouts.
            val topW  = wouts.maxByOrNull { it.minutes }   // plus longue séance du jour
            // The value is "—" without a day and "0 min" when the day has no workouts, so
            // exerciseMinutes is shown only when at least one workout exists. The subtitle names
            // the single workout's type, or counts the workouts when there are several.
            StatTile("Exercice", Lucide.timer, O.effortSoft,
                value = if (day == null) "—"
                        else if (day.workouts.isEmpty()) "0 min"
                        else F.hm(day.exerciseMinutes),
                unit = null,
                sub = when {
                    topW == null    -> "aucune séance"
                    wouts.size == 1 -> topW.typeLabel.lowercase()
                    else            -> "${wouts.size} séances"
                },
                subColor = O.text3, modifier = Modifier.weight(1f))
            // ── Énergie ──
            // Active seule si la totale manque ; sinon totale, avec barre vs plage habituelle.
            if (day?.totalKcal == null && day?.activeKcal != null)
                // Active energy is used only when the total is missing and an active value exists.
                // The else branch also covers a null day, which shows "—".
                StatTile("Énergie", Lucide.flame, O.effortSoft,
                    value = F.n0(day.activeKcal), unit = "kcal",
                    sub = if (day.activeKcalEstimated) "active, estimée" else "active",
                    subColor = O.text3, modifier = Modifier.weight(1f))
            else {
                // With no total-energy baseline, eRange is null: the bar is skipped and "totale"
                // is shown instead. The subtitle and the bar never appear together.
                val eRange = scores?.baselines?.totalKcal?.let { rangeF(it) }
                StatTile("Énergie", Lucide.flame, O.effortSoft,
                    value = day?.totalKcal?.let { F.n0(it) } ?: "—",
                    unit = "kcal",
                    sub = if (eRange != null && day?.totalKcal != null) null else "totale",
                    subColor = O.text3, modifier = Modifier.weight(1f),
                    extra = { day?.totalKcal?.let {
                        if (eRange != null) RangeBar(eRange, it.toFloat(), barHeight = 4.dp, dot = 10.dp,
                            modifier = Modifier.padding(top = 7.dp)) } })
            }
            // ── FC jour ──
            val onDay = day?.hrDayAvg
            // The subtitle falls back to "en journée" when statusWord gives nothing. It is tinted
            // only for a measured, non-neutral status.
            val daySt = statusFor(onDay, scores?.baselines?.hrDay)
            StatTile("FC jour", Lucide.heartPulse, O.effortSoft,
                value = day?.hrDayAvg?.let { F.n0(it) } ?: "—", unit = "bpm",
                sub = if (day?.hrDayAvg == null) "pas de mesure" else statusWord(daySt) ?: "en journée",
                subColor = if (daySt != Status.NEUTRAL && day?.hrDayAvg != null) statusSoft(daySt) else O.text3,
                modifier = Modifier.weight(1f))
        }
    }
    // Synthèse Orbe — placée juste sous les tuiles.
    item(key = "insight") { Box(Modifier.padding(top = 8.dp)) { insight(Modifier) } }
    // Zones FC : panneau lumineux.
    item(key = "zones") {
        Box(Modifier.padding(top = 8.dp)) {
            // The shared state is passed through unchanged for the zones panel.
            GlowPlate(O.accent(Color(0xFFFF6B6B)), glowAlpha = 0.14f) { trendGlowContent(day, stateDelegate) }
        }
    }
    // Séances (chronologie horaire) + tendances
    item(key = "chronoH") { SectionTitle("Chronologie des séances aujourd’hui") }
    val wks = day?.workouts ?: emptyList()
    // The placeholder gets its own key. Every item key must stay unique within the list, so "noW"
    // and the "w$i" keys must not collide with the fixed keys.
    if (wks.isEmpty()) item(key = "noW") { EmptyLine("Aucune séance enregistrée (Strong ou Health Connect)") }
    // Keys follow list position, so reordering workouts reassigns keys to different rows.
    wks.forEachIndexed { i, w ->
        item(key = "w$i") { Box(Modifier.padding(bottom = 8.dp)) {
            // Only the parts that are present are joined. For example, a workout with no max HR
            // shows just its duration and "FC moy. …".
            OrbeRow(w.typeLabel, icon = workoutIcon(w.category, w.typeLabel),
                accent = O.accent(Color(0xFFFFB066)), left = F.time(w.start),
                center = listOfNotNull(
                    F.hm(w.minutes),
                    w.avgHr?.let { "FC moy. ${F.n0(it)}" },
                    w.maxHr?.let { "max ${F.n0(it)}" }
                ).joinToString(" · "),
                right = w.kcal?.let { F.n0(it) }, rightSub = w.kcal?.let { "kcal" },
                accentSoft = O.effortSoft)
        } }
    }
    // Tendances — cartes empilées ; un tap ouvre le détail de la tendance
    item(key = "trendsH") { SectionTitle("Tendances") }
    // Tapping a card stores its value in the Int? state that controls the open trend detail.
    orbeTrendList(trends, Atmosphere.BRAISE) { openTrendDelegate.value = it }
}
