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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.sora
import kotlin.math.roundToInt

@Composable
fun OrbeTrendPage(t: Trend, onBack: (() -> Unit)?) {
    // Computed once per composition and not keyed on t.
    val days = remember { orbeTrendPageRollingDays() }
    val seriesData = remember(t) { orbeTrendPageSeries(t) }
    val date = seriesData.first
    // A series of two points or fewer becomes null, so the page shows the last-value fallback
    // instead of a chart. Only three or more points are kept.
    val data = remember(seriesData) { seriesData.second.takeIf { it.size > 2 } }
    val (rangePts, seriesStats) = remember(data) { orbeTrendPageStats(data) }
    val evo = remember(t, data) { orbeTrendPageEvo(t, data) }
    val offset = rememberCollapsingHeaderOffset()

    // Timeline de cette page : index du jour choisi et jour affiché.
    var index by remember { mutableIntStateOf(days.lastIndex) }
    // Starts on the series date, so the first render shows t.value.
    var day by remember { mutableStateOf(date) }
    // Not remembered, so it is recomputed on each recomposition. It is passed to the range section
    // below.
    val todayV = orbeTrendPageValueOn(t, date, day)
    val resolved = remember(t, day) { orbeTrendPageStatusOn(t, day) }

    OrbePage(
        title = t.name,
        backLabel = "Tendances",
        onBack = onBack,
        collapseOffsetPx = offset,
    ) {
        item {
            // Keyed on day, so choosing another day drops any scrub in progress back to null.
            val scrubFraction = remember(day) { mutableStateOf<Float?>(null) }
            val frac = scrubFraction.value
            // Maps the scrub fraction onto a point index, rounded and clamped to the range. With
            // rangePts = 30 and a fraction of 0.5, 14.5 rounds to 15. It is null while not
            // scrubbing.
            val scrubIdx = frac?.let { ((it * (rangePts - 1)).roundToInt()).coerceIn(0, rangePts - 1) }
            // Courbe pleine largeur + barre flottante « Évolution / période » (contrôle unique du range).
            Box {
                // Branch order matters. Fewer than two rolling days shows the empty message even
                // when data is also null.
                when {
                    // Vide explicite : un message au lieu d'un écran sans courbe.
                    days.size < 2 -> {
                        Box(
                            modifier = Modifier.fillMaxWidth().height(210.dp),
                            contentAlignment = Alignment.Center,
                        ) { orbeTrendPageTrendEmpty() }
                    }
                    // Pas de série quotidienne exploitable : on affiche la dernière valeur, et le
                    // compteur "aujourd'hui" si dispo.
                    data == null -> {
                        val fallback = Modifier.fillMaxWidth().height(210.dp)
                        // A count of zero or below is treated like no count, leaving only the bare
                        // "aujourd'hui" caption.
                        val todayC = remember(t) { orbeTrendPageTodayCount(t)?.takeIf { it > 0 } }
                        Box(
                            modifier = fallback.padding(horizontal = 12.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            Column {
                                Text(
                                    "DERNIÈRE VALEUR",
                                    style = OType.label.copy(color = O.muted3, letterSpacing = 1.2.sp),
                                )
                                Spacer(Modifier.height(6.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        t.value,
                                        style = TextStyle(
                                            color = O.text,
                                            fontSize = if (t.value.length > 6) 48.sp else 60.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            fontFamily = sora,
                                            fontFeatureSettings = "tnum",
                                            letterSpacing = (-2).sp,
                                        ),
                                    )
                                    t.unit?.let {
                                        Spacer(Modifier.width(6.dp))
                                        Text(it, style = OType.body.copy(color = O.muted, fontSize = 17.sp))
                                    }
                                }
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    if (todayC != null) "$todayC aujourd'hui" else "aujourd'hui",
                                    style = OType.caption.copy(color = O.text2),
                                )
                            }
                        }
                    }
                    else -> {
                        val setIndex: (Int) -> Unit = { i -> index = i }
                        Timeline(rangePts, day, scrubIdx, setIndex)
                        Chart(data, scrubFracState = scrubFraction)
                    }
                }
                // The evolution bar is drawn over the bottom of the chart area in every branch,
                // including the empty and fallback ones.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = 16.dp, end = 16.dp, bottom = 18.dp)
                        .background(O.glassFill, RoundedCornerShape(18.dp))
                        .border(1.dp, O.glassStroke, RoundedCornerShape(18.dp))
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                ) {
                    val evoFmt = evo?.let {
                        orbeFmt(it.diff) + " " + t.unit
                    }
                    val evoArrow = evo?.let {
                        // A zero difference counts as a rise and gets the up arrow.
                        if (it.diff >= 0) "▲" else "▼"
                    }
                    val show = evoFmt ?: "—"
                    val arrow = evoArrow ?: "·"
                    // No evolution gives muted2. A known difference with good == null gives the
                    // neutral muted tint.
                    val tint = when {
                        evo == null -> O.muted2
                        evo.good == true -> O.accent
                        evo.good == false -> O.amber
                        else -> O.muted
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Column {
                            Text("Évolution (${orbeTrendPageLabel(t.range)})",
                                style = OType.label.copy(color = O.muted3, letterSpacing = 1.2.sp))
                            Spacer(Modifier.height(7.dp))
                            // The SANT_TODAY range shows the word instead of a difference, but
                            // only while not scrubbing. Once a scrub index exists, the difference
                            // is shown.
                            if (t.range == "SANT_TODAY" && scrubIdx == null) {
                                Text(
                                    "Aujourd'hui",
                                    style = TextStyle(color = O.muted2, fontSize = 22.sp,
                                        fontWeight = FontWeight.Medium, fontFamily = sora, lineHeight = 26.sp),
                                )
                            } else {
                                // The prefix marks a value read while scrubbing. The same
                                // difference text is shown without it otherwise.
                                val prefix = if (scrubIdx != null) "≈" else ""
                                Text(
                                    "$prefix$show",
                                    style = TextStyle(color = tint, fontSize = 26.sp,
                                        fontWeight = FontWeight.Medium, fontFamily = sora,
                                        fontFeatureSettings = "tnum", lineHeight = 30.sp),
                                )
                            }
                        }
                        Text(arrow, style = TextStyle(color = tint, fontSize = 27.sp,
                            fontWeight = FontWeight.Bold, fontFamily = sora, lineHeight = 29.sp))
                    }
                }
            }
        }

        // Valeur du jour affiché, son titre, et le statut à droite.
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 2.dp, top = 16.dp, end = 2.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        // The selected day matching the series date reuses the preformatted
                        // t.value. Other days are looked up and formatted, and show "—" when there
                        // is no value.
                        val value = if (day == date) {
                            t.value
                        } else {
                            orbeTrendPageValueOn(t, date, day)?.let { t.format(it) } ?: "—"
                        }
                        Text(
                            value,
                            maxLines = 1,
                            style = TextStyle(
                                color = O.text,
                                fontSize = if (value.length > 6) 48.sp else 64.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = sora,
                                fontFeatureSettings = "tnum",
                                letterSpacing = (-2).sp,
                                lineHeight = 66.sp,
                            ),
                        )
                        // The unit is hidden next to the "—" placeholder.
                        if (value != "—") {
                            t.unit?.let {
                                Text(
                                    it,
                                    modifier = Modifier.padding(start = 6.dp, bottom = 12.dp),
                                    style = OType.body.copy(color = O.muted, fontSize = 17.sp),
                                )
                            }
                        }
                    }
                    Text(
                        orbeDayTitle(day),
                        modifier = Modifier.padding(top = 2.dp),
                        style = OType.caption.copy(color = O.text2),
                    )
                }
                // The status pill appears only when a status resolves for the selected day.
                resolved?.let { (status, label) ->
                    Box(Modifier.padding(bottom = 22.dp)) {
                        StatusPill(label, status)
                    }
                }
            }
        }

        item {
            orbeTrendPageRangeSection(t, seriesStats, date, todayV)
        }
    }
}
