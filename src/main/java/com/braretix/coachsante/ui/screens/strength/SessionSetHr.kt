/*
 * Shows, for one exercise of a strength session, the heart rate around each of its sets as a
 * rounded plate. SessionSetHrPlate loads the session and the heart-rate samples covering it once
 * per sessionId, then keeps only the per-set results from SetHeartRate.analyze that belong to the
 * given exercise uid. Each set gets a header, a small SetCurve chart drawn from the raw samples
 * and a row of four Cell values whose deltas are formatted by signed and restLabel. While loading,
 * or when no set of the exercise has a peak, a single message replaces the list.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.healthconnect.HrRange
import com.braretix.coachsante.scoring.HrSample
import com.braretix.coachsante.strength.SetHeartRate
import com.braretix.coachsante.strength.WatchWait
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats the session's start day in French as full weekday, day number and full month name; the
 * first letter is capitalised where it is used.
 */
private val dayFmt = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)

/**
 * Fréquence cardiaque détaillée DE CET EXERCICE, dans la séance : pour chaque série, l'avant
 * (juste avant), le pic, 1 min après et la fin du repos.
 */
@Composable
fun SessionSetHrPlate(
    container: AppContainer,
    sessionId: String,
    exUid: String,
) {
    // La session (avec ses séries) + la FC couvrant sa plage : une seule lecture HC.
    val data by produceState<Pair<WorkoutSession, List<HrSample>>?>(null, sessionId) {
        // If the session is not found, the state stays null and the plate keeps showing the
        // loading text.
        val s = container.space.strength.get(sessionId) ?: return@produceState
        // The read window opens 2 minutes before the start and closes 5 minutes after the end, or
        // after now for a session still running, so the lead-in to the first set and the rest
        // after the last set are covered; a session ending at 10:30:00 is read up to 10:35:00.
        val hr = HrRange.read(container, s.startedAt - 120_000L, (s.endedAt ?: System.currentTimeMillis()) + 300_000L)
        value = s to hr
    }

    val shape = RoundedCornerShape(26.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(O.plateStrong)
            .border(1.dp, O.border, shape)
            .padding(start = 18.dp, end = 18.dp, top = 14.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Copying the delegated state into a local lets the null check smart-cast it.
        val dataV = data
        if (dataV == null) {
            Text("Je lis ta fréquence cardiaque…", style = OType.caption)
            return@Column
        }
        val (session, hr) = dataV
        Text("Ton cœur dans cette séance", style = OType.section)
        Text(
            dayFmt.format(Instant.ofEpochMilli(session.startedAt).atZone(ZoneId.systemDefault()))
                .replaceFirstChar { it.uppercase() },
            style = OType.caption,
        )
        val sets = SetHeartRate.analyze(session, hr).filter { it.exerciseUid == exUid }
        // With no samples at all, or no set of this exercise having a peak, only a message is
        // shown; WatchWait.pending for the session at the current time picks between the waiting
        // text and the no-data text.
        if (hr.isEmpty() || sets.none { it.peak != null }) {
            Text(
                if (WatchWait.pending(session, System.currentTimeMillis()))
                    "En attente des données de la montre : la fréquence cardiaque de chaque série s'affichera ici dès qu'elles arrivent."
                else "Pas de fréquence cardiaque de la montre pendant cet exercice.",
                style = OType.small,
            )
            return@Column
        }

        sets.forEachIndexed { i, h ->
            if (i > 0) {
                // A divider goes between sets, never before the first one.
                Box(Modifier.fillMaxWidth().height(1.dp).background(O.border))
            }
            Row(verticalAlignment = Alignment.Top) {
                Text("Série ${h.setIndex}", style = OType.bodyStrong.copy(fontSize = 15.sp))
                Text(
                    " · ${h.label}" + if (h.estimated) " · durée estimée" else "",
                    style = OType.caption,
                    maxLines = 1,
                )
            }
            SetCurve(
                hr = hr,
                h = h,
                modifier = Modifier.fillMaxWidth().height(44.dp),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                Cell("Avant", h.atStart, null, Modifier.weight(1f))
                Cell("Pic", h.peak, h.rise?.let { signed(it) }, Modifier.weight(1f), strong = true)
                // The delta is the change from the peak, so a peak of 142 and 118 one minute later
                // shows "−24".
                Cell(
                    "Après 1 min",
                    h.after60,
                    if (h.peak != null && h.after60 != null) signed(h.after60 - h.peak) else null,
                    Modifier.weight(1f),
                )
                // restDrop is negated so a drop reads as a minus, and the rest length is appended
                // when known: a drop of 30 after 95 s shows "−30 · 1 min 35", while 62 s shows
                // only "1 min" because seconds under 5 are dropped.
                Cell(
                    "Fin du repos",
                    h.restEnd,
                    h.restDrop?.let { signed(-it) + (h.restSec?.let { s -> " · " + restLabel(s) } ?: "") },
                    Modifier.weight(1.2f),
                )
            }
        }
        Text(
            "Avant : juste avant la série. Pic : pendant l'effort. Après 1 min et fin du repos : ton cœur qui se remet.",
            style = OType.micro,
        )
    }
}

/**
 * Negatives use a Unicode minus sign, not a hyphen, and zero has no sign; Cell colours a delta in
 * the effort colour only when it starts with "+".
 */
private fun signed(n: Int) = when {
    n > 0 -> "+$n"
    n < 0 -> "−${-n}"
    else -> "0"
}

/** "35 s" / "1 min 20". */
private fun restLabel(sec: Int): String =
    if (sec < 60) "$sec s" else "${sec / 60} min${if (sec % 60 >= 5) " %02d".format(sec % 60) else ""}"

/** Une cellule de mesure : libellé court, valeur, delta optionnel. */
@Composable
private fun Cell(label: String, bpm: Int?, delta: String?, modifier: Modifier, strong: Boolean = false) {
    // A missing bpm shows a dash; the peak cell is the only one drawn with strong set, in the
    // effort colour.
    Column(modifier, verticalArrangement = Arrangement.Top) {
        Text(label, style = OType.micro, maxLines = 1)
        Text(
            bpm?.toString() ?: "—",
            style = OType.number.copy(
                color = if (strong) O.effortSoft else O.text,
                fontSize = 18.sp,
                lineHeight = 22.sp,
            ),
        )
        // Le delta garde TOUJOURS une ligne réservée : les colonnes (et la baseline du texte)
        // restent alignées d'une série à l'autre qu'il existe ou non.
        Text(
            delta ?: " ",
            style = OType.micro.copy(
                color = if (delta?.startsWith("+") == true) O.effortSoft else O.normal,
                fontWeight = FontWeight.SemiBold,
            ),
            maxLines = 1,
        )
    }
}

/**
 * Courbe FC de la série : fenêtre = avant (60 s) + série + repos effectif. Fond = la série
 * (plus 20 s). La trace relie tous les échantillons bruts ; le point marque le pic pendant
 * la série. Pas d'abscisse.
 */
@Composable
private fun SetCurve(hr: List<HrSample>, h: SetHeartRate.SetHr, modifier: Modifier) {
    val from = h.start - 60_000L
    // The rest part defaults to 90 s when restSec is null and is clamped to 60–300 s, so restSec
    // 30 gives 60 s and restSec 400 gives 300 s.
    val to = h.end + ((h.restSec ?: 90) * 1000L).coerceIn(60_000L, 5 * 60_000L) // repos effectif, 1–5 min
    // The whole sample list is passed in and narrowed here, once per set, to this set's window.
    val pts = hr.filter { it.time in from..to }
    val accent = O.effortSoft
    val line = O.text2
    val zone = O.effortSoft.copy(alpha = 0.14f)
    Canvas(modifier) {
        // A line needs at least two points; with fewer, nothing is drawn, not even the shaded
        // zone.
        if (pts.size < 2) return@Canvas
        // The 3 bpm margin on both sides keeps the extremes off the edges and makes hi − lo at
        // least 6, so y never divides by zero even when every sample has the same bpm.
        val lo = pts.minOf { it.bpm } - 3.0
        val hi = pts.maxOf { it.bpm } + 3.0
        // Time maps linearly onto the width, with from at the left edge and to at the right edge.
        fun x(t: Long) = (t - from).toFloat() / (to - from) * size.width
        // The value is flipped because canvas y grows downward, so lo sits at the bottom and hi at
        // the top.
        fun y(v: Double) = (size.height - ((v - lo) / (hi - lo)) * size.height).toFloat()
        // The shaded zone runs 20 s past the set's end.
        val setEnd = h.end + 20_000L
        drawRect(zone, Offset(x(h.start), 0f), Size(x(setEnd) - x(h.start), size.height)) // la série
        val path = Path()
        // Samples are joined in list order, the first one starting the path.
        pts.forEachIndexed { i, s -> if (i == 0) path.moveTo(x(s.time), y(s.bpm)) else path.lineTo(x(s.time), y(s.bpm)) }
        drawPath(path, line, style = Stroke(1.6f.dp.toPx(), cap = StrokeCap.Round))
        // The peak is searched only within the shaded zone, the set plus 20 s. Samples outside it
        // are ignored.
        pts.filter { it.time in h.start..setEnd }.maxByOrNull { it.bpm }
            ?.let { drawCircle(accent, 3.5f.dp.toPx(), Offset(x(it.time), y(it.bpm))) }
    }
}
