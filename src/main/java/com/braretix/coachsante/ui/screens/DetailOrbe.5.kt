package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.scoring.Baselines
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.Measure
import com.braretix.coachsante.scoring.Measures
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbeSectionTitle
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.themed
import java.time.LocalDate
import kotlin.math.abs

// Contenu de la page de récupération : cadran, ligne de calcul, tuiles,
// composantes σ/poids, insight, chronologie et tendances.

private fun LazyListScope.orbeRecoveryItems(
    s: DayScores?,
    trends: List<TrendPoint>,
    d: DayMetrics?,
    detailDelegate: MutableState<Boolean>,
    baselines: Baselines,
    nav: DetailNav,
    date: LocalDate,
    stateDelegate: State<HealthState>,
    insight: @Composable (Modifier) -> Unit,
    openTrendDelegate: MutableState<Int?>,
) {
        // Keys must stay unique within the list, since the lazy list rejects duplicate keys.
        // Stable keys also keep the scroll position when conditional items appear or disappear.
        item("orbe") {
            val rec = s?.recovery
            // With no score, the caption separates two cases. If there is no sleep yet, the score
            // waits for the main night. If sleep exists but there is still no score, the caption
            // shows calibration.
            val sub = if (rec == null) {
                if (d?.sleep == null) "Après ta nuit principale" else "Étalonnage"
            } else {
                // A provisional score keeps its phrase but gets a marker, so it is not read as
                // final.
                if (s?.provisional == true) "${recoveryPhrase(rec)} · provisoire" else
                    recoveryPhrase(rec)
            }
            val ringRecovery = O.recoveryRing
            // The dial opens the detail view only when both the score and its components exist, so
            // it never opens with nothing to show. The circular clip keeps the touch area matching
            // the round dial.
            Box(
                Modifier.fillMaxWidth()
                    .then(if (s?.recoveryComponents != null && rec != null) Modifier
                        .clip(CircleShape)
                        .coachClickable { detailDelegate.value = true }
                        else Modifier),
                contentAlignment = Alignment.Center
            ) {
                ScoreDial(
                    value = rec, ring = ringRecovery,
                    ghost = false, size = 214.dp, start = 220f, sweep = 92f,
                    stroke = 16f, face = O.surface(0x4D1A1634), faceFraction = 82f,
                    eyebrow = "RÉCUPÉRÉE",
                    caption = sub, captionColor = O.recoverySoft,
                    numSize = 58.sp,
                    topPad = 71.dp,
                    accessibilityLabel = "Récupération ${rec?.let { "$it %" } ?: "en attente"}",
                    haloAlpha = 0.14f,
                    backdrop = { k ->
                        drawSunHorizon(
                            this, k, 110f, 196f,
                            O.accent(0xFFF2A3A0),
                            listOf(
                                themed(Color(0xFFFFE6D2), Color(0xFFFFC09A)),
                                O.accent(0xFFF2A3A0),
                            ),
                            O.sleepSoft, 0.45f,
                        )
                    }
                )
            }
        }
        item("calc") {
            // Ligne « calculée après ta nuit », avec l'heure de réveil
            // quand elle est connue.
            val wake = d?.sleep?.wake
            Box(
                Modifier.fillMaxWidth().padding(top = 2.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    Modifier.height(30.dp)
                        .clip(RoundedCornerShape(50))
                        .background(O.w(0x14FFFFFF))
                        .border(1.dp, O.w(0x24FFFFFF), RoundedCornerShape(50))
                        .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The status dot uses the normal colour only when a recovery score exists, and
                    // stays muted otherwise.
                    Box(
                        Modifier.size(7.dp).clip(CircleShape)
                            .background(if (s?.recovery != null) O.normal else O.text3)
                    )
                    Spacer(Modifier.width(7.dp))
                    // Branch order matters: the wake-time branch must come first, because the
                    // plain "after your night" branch would also match when the wake time is
                    // known.
                    Text(
                        when {
                            s?.recovery != null && wake != null ->
                                "Calculée à ${F.time(wake)}, après ta nuit"
                            s?.recovery != null -> "Calculée après ta nuit"
                            else -> "Calculée après ta nuit principale"
                        },
                        maxLines = 1,
                        style = OType.caption.copy(color = O.w(0xFFE4E2EE))
                    )
                }
            }
        }
        item("tiles") { orbeTiles(d, baselines, nav, date, stateDelegate) }
        // The note about missing HRV shows only when HRV is not visible for the current state,
        // explaining why the score relies on other signals.
        if (!Measures.visible(stateDelegate.value, Measure.HRV)) item("sans-vfc") {
            GlowPlate(
                accent     = O.recovery.first(),
                level      = HactarLevel.Elevated,
                radius     = 14f,
                padding    = 10.dp,
                background = Color.Transparent,
            ) {
                Text(
                    "Récupération sans variabilité cardiaque : Oura ne la " +
                        "mesure pas. Le score est calculé sur les signaux disponibles.",
                    style = OType.caption.copy(
                        color      = O.text2,
                        fontWeight = FontWeight.SemiBold
                    )
                )
            }
        }
        // The warning plate appears only for a SICK status. A null score object never shows it.
        if (s?.status == StatusKind.SICK) item("sick") {
            GlowPlate(
                accent     = O.accessibleWarn,
                level      = HactarLevel.Elevated,
                radius     = 16f,
                padding    = 12.dp,
                background = Color.Transparent,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PulseDot(color = O.accessibleWarn, core = 8.dp)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "États de crise — paramètres sous télémétrie avancée",
                        modifier = Modifier.weight(1f),
                        style = OType.caption.copy(
                            color      = O.text1,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
                Text(
                    "RÉCUPÉRATION dégradée. La charge n'est PAS rouverte tant " +
                        "que le système ne signe pas le retour à la normale. " +
                        "Bascule CHARGE → exécuter la session d'immunité.",
                    modifier = Modifier.padding(start = 14.dp, top = 6.dp),
                    style = OType.caption.copy(
                        color = O.text1.copy(alpha = 0.82f),
                        lineHeight = 18.sp
                    )
                )
            }
        }
        // Phrase d'insight fournie par l'appelant.
        item("insight") { Box(Modifier.padding(top = 8.dp)) { insight(Modifier) } }
        // Composantes de la récupération.
        s?.recoveryComponents?.let { comp ->
            item("compo") {
                // Tapping anywhere on the card opens the recovery parts for the same date. The
                // clip matches the plate's rounded shape so the touch area does not spill past it.
                Box(
                    Modifier.padding(top = 8.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .coachClickable { nav.metric("recovery_parts", date) }
                ) {
                    GlowPlate(
                        accent     = O.recovery.first(),
                        glowAlpha  = 0.12f,
                        bordered   = true,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Lucide.listChecks, null, Modifier.size(18.dp), tint = O.recoverySoft)
                            Spacer(Modifier.width(8.dp))
                            Text("Ce qui compose ton score", style = OType.section)
                        }
                        Column(Modifier.padding(top = 8.dp)) {
                            // weightLabel indices 0 to 6 follow a fixed component order. Each row
                            // must keep its own index even when another row is hidden.
                            SigmaRow(
                                "VFC vs ta base", weightLabel(comp, 0), comp.zHrv,
                                O.recovery,
                            )
                            // A higher heart rate means worse recovery, so the z-score is negated:
                            // z = +2 shows as −2σ. The label follows hrNocturnal, matching the
                            // legend's nocturnal HR definition.
                            SigmaRow(
                                (if (comp.hrNocturnal) "FC nocturne" else "FC au repos") +
                                    ", invers\u00e9e", weightLabel(comp, 1),
                                comp.zRhr?.let { -it }, O.recovery,
                            )
                            SigmaRow(
                                "Sommeil", weightLabel(comp, 2), comp.zSleep,
                                O.sleep, O.sleepSoft,
                            )
                            // Respiration counts against recovery in either direction: z = +1.5
                            // and z = −1.5 both show as −1.5σ. A null z shows the row as pending
                            // rather than hiding it.
                            SigmaRow(
                                "Respiration, écart", weightLabel(comp, 3),
                                comp.zResp?.let { -abs(it) },
                                O.recovery, pending = comp.zResp == null,
                            )
                            // The temperature row appears only when the state reports skin
                            // temperature. It still reads weight index 4, so the indices of the
                            // later rows do not shift.
                            if (stateDelegate.value.hasSkinTemp) SigmaRow(
                                "Température, écart", weightLabel(comp, 4),
                                comp.zTemp?.let { -abs(it) },
                                O.recovery,
                            )
                            SigmaRow(
                                "Effort de la veille, invers\u00e9", weightLabel(comp, 5),
                                comp.zPrevEffort,
                                O.recovery,
                            )
                            // Per the legend below, 2 h of debt equals −1σ, so 3 h would show as
                            // −1.5σ.
                            SigmaRow(
                                "Dette de sommeil", weightLabel(comp, 6), comp.zDebt,
                                O.sleep, O.sleepSoft,
                            )
                        }
                        // This legend restates the rules used by the rows above (σ over a 60-day
                        // base, absent data redistributed, 2 h of debt = −1σ). Keep it in sync
                        // when those rules change.
                        Text(
                            "\u03c3 : \u00e9cart-type de ta base sur 60 jours. Somme " +
                                "pond\u00e9r\u00e9e puis courbe vers 0\u2013100. Une " +
                                "donn\u00e9e absente (respiration pas encore arriv\u00e9e, " +
                                "temp\u00e9rature) ne compte pas : son poids est r\u00e9parti " +
                                "sur les autres. FC nocturne = ta FC moyenne pendant le " +
                                "sommeil (moments \u00e9veill\u00e9s exclus). Dette : 2 h de " +
                                "dette = \u22121 \u03c3.",
                            modifier = Modifier.padding(top = 8.dp),
                            style = OType.small.copy(
                                color = O.text3,
                                lineHeight = 17.sp,
                            ),
                        )
                    }
                }
            }
        }
        item("insights") {
            OrbeGhostButton(
                "Voir les enseignements",
                nav.insights,
                Modifier.fillMaxWidth().padding(top = 12.dp),
                icon = Lucide.lightbulb,
                height = 50.dp
            )
        }
        item("chronoH") {
            Box(Modifier.padding(top = 14.dp, bottom = 6.dp)) {
                OrbeSectionTitle("Chronologie", action = "Tout voir", onAction = { nav.timeline(date) })
            }
        }
        // The timeline receives the day's metrics as they are, null included.
        item("chrono") { OrbeTimelineRows(d) }
        item("trendsH") { OrbeTrendsHeader() }
        // Selecting a trend stores its value in the shared state, where the caller reads it to
        // open that trend.
        orbeTrendList(trends, Atmosphere.AUBE, { openTrend -> openTrendDelegate.value = openTrend })

}
