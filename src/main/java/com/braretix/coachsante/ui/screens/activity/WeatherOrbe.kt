/*
 * Builds the weather bottom sheet for the activity screen from a WeatherCache. The sheet shows a
 * current-conditions tile when a current temperature exists, then up to ten daily rows, a location
 * note and a close button. OrbeWeatherSheet computes one temperature window (lo..hi) from the
 * visible days. Every row's min→max bar and today's "now" marker are placed against that same
 * window, so bars can be compared across rows. weatherTint supplies each row's icon colour and
 * tempGrad the bar's colour stops.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.inter
import com.braretix.coachsante.ui.theme.sora
import com.braretix.coachsante.weather.WeatherCache
import com.braretix.coachsante.weather.WeatherCodes
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Teinte du picto selon la nature du temps. */
private fun weatherTint(code: Int): Color = when (WeatherCodes.kind(code)) {
    // The when has no else branch, so it compiles only while every Kind is covered; a new kind
    // needs its own line here.
    WeatherCodes.Kind.CLEAR -> O.accent(0xFFFFC94A)
    WeatherCodes.Kind.PARTLY -> O.accent(0xFFFFD08A)
    WeatherCodes.Kind.CLOUDY -> O.gray(0xFFC9CBD6)
    WeatherCodes.Kind.FOG -> O.gray(0xFFA9ABB8)
    // Drizzle and rain deliberately share one tint.
    WeatherCodes.Kind.DRIZZLE, WeatherCodes.Kind.RAIN -> O.accent(0xFF8FB8FF)
    WeatherCodes.Kind.SNOW -> O.w(0xFFE2E4F0)
    WeatherCodes.Kind.STORM -> O.accent(0xFFB9A6FF)
}

/**
 * Dégradé de température : bleu → lavande → doré → orange selon la position
 * dans l'intervalle de la fenêtre affichée.
 */
private val tempGrad: List<Pair<Float, Color>>
    get() = listOf(
        0f to O.accent(0xFF7C8CFF),
        0.45f to O.accent(0xFFB9A6FF),
        0.8f to O.accent(0xFFFFC94A),
        1f to O.accent(0xFFFF8A3D),
    )

/**
 * Météo : tuile "conditions du jour" (icône + température actuelle + état du
 * moment + max/min du jour) puis jusqu'à 10 jours avec picto et barre de
 * température min→max. Source : Open-Meteo via [WeatherCache].
 */
@Composable
fun OrbeWeatherSheet(
    w: WeatherCache,
    selected: LocalDate,
    onDismiss: () -> Unit,
) {
    // Compared against each row's date to choose the "Aujourd'hui" label, the dimmed past-day
    // styling and whether the current-temperature marker is drawn.
    val today = LogicalDay.today()
    // Fenêtre : jusqu'à 10 jours à partir de la veille du plus ancien entre
    // la sélection et aujourd'hui.
    val start = minOf(selected, today).minusDays(1)
    // Cache dates must be ISO strings, because LocalDate.parse throws otherwise. Order follows the
    // cache and take(10) caps the list. Example: if the selection is three days before today,
    // start is four days before today, and rows begin there if the cache holds them.
    val days = w.days.filter { LocalDate.parse(it.date) >= start }.take(10)
    // With no days, lo is 0.0 and hi is 1.0, so the window is still valid; the row loop simply
    // draws nothing.
    val lo = days.minOfOrNull { it.tMin } ?: 0.0
    // Intervalle d'au moins 1 degré pour éviter une division par zéro.
    val hi = (days.maxOfOrNull { it.tMax } ?: 1.0).let { if (it - lo < 1.0) lo + 1.0 else it }

    // The city suffix " · city" is appended only when the cache has a non-null city.
    OrbeSheet(
        title = "Météo" + (w.city?.let { " · $it" } ?: ""),
        onDismiss = onDismiss,
    ) {
        // En-tête "conditions du jour" : icône 40 dp + température actuelle
        // + état du moment + max/min du jour.
        w.currentTemp?.let { cur ->
            val tile = RoundedCornerShape(24.dp)
            // Nullable: when the cache has no entry for today, the max/min line in the tile is
            // skipped.
            val todayW = w.day(today)
            // This tile is composed only when currentTemp is non-null; otherwise the sheet starts
            // directly with the day rows.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(76.dp)
                    .clip(tile)
                    .background(
                        Brush.linearGradient(
                            0f to O.accent(0x337C8CFF),
                            0.6f to O.surface(0x991E202E),
                            1f to O.accent(0x1AFF9A5C),
                            start = Offset.Zero, end = Offset(900f, 500f)
                        )
                    )
                    .blurGlow(O.accent(0xFFB9C4FF), 0.22f, 0.15f, 0.4f, 45.dp)
                    .border(1.dp, O.w(0x1AFFFFFF), tile)
                    .padding(horizontal = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Code 3 is the fallback when no current code is known. The label below uses the
                // same fallback, so icon and text stay consistent.
                Icon(
                    weatherIcon(w.currentCode ?: 3), null, Modifier.size(40.dp),
                    tint = O.w(0xFFE2E4F0),
                )
                // Large current temperature, rounded through F.n0 like every other temperature on
                // the sheet.
                Text(
                    "${F.n0(cur)}°C",
                    style = TextStyle(
                        color = O.text, fontSize = 40.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = sora, lineHeight = 42.sp, letterSpacing = (-1).sp,
                    ),
                )
                // weight(1f) takes the width left after the icon and temperature, and End
                // alignment pushes both lines to the right edge.
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                    // One line only, so a long condition label cannot grow the fixed 76 dp tile.
                    Text(
                        "${WeatherCodes.label(w.currentCode ?: 3)} maintenant",
                        maxLines = 1,
                        style = OType.bodyStrong.copy(textAlign = TextAlign.End, fontSize = 14.sp),
                    )
                    todayW?.let {
                        Text(
                            "Aujourd'hui ${F.n0(it.tMax)}° / ${F.n0(it.tMin)}°",
                            style = OType.small,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                }
            }
        }

        // One row per entry of days, in the cache's order.
        Column(horizontalAlignment = Alignment.Start) {
            days.forEach { d ->
                val date = LocalDate.parse(d.date)
                // isPast dims text only when the row is not selected, so a selected past day keeps
                // full contrast.
                val isSel = date == selected
                val isPast = date.isBefore(today)
                val row = RoundedCornerShape(14.dp)
                // Clipping to the 14 dp rounded shape makes the selected row's background follow
                // the border's corners.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .clip(row)
                        .then(
                            if (isSel) Modifier
                                .background(O.w(0x14FFFFFF))
                                .border(1.dp, O.w(0x1AFFFFFF), row)
                            else Modifier
                        )
                        .semantics(mergeDescendants = true) {
                            // Merged semantics let a screen reader announce one sentence per row,
                            // e.g. "Aujourd'hui : <label>, 8 à 15 degrés"; other days use the ISO
                            // date string.
                            contentDescription =
                                (if (date == today) "Aujourd'hui" else date.toString()) +
                                " : ${WeatherCodes.label(d.code)}, " +
                                "${F.n0(d.tMin)} à ${F.n0(d.tMax)} degrés"
                        }
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed 84 dp width keeps the icon and temperature columns aligned across
                    // rows. "EEE d" in French gives an abbreviated weekday plus day number, with
                    // its first letter upper-cased.
                    Text(
                        if (date == today) "Aujourd'hui"
                        else date.format(DateTimeFormatter.ofPattern("EEE d", Locale.FRENCH))
                            .replaceFirstChar { it.uppercase() },
                        modifier = Modifier.width(84.dp),
                        maxLines = 1,
                        style = TextStyle(
                            color = if (isPast && !isSel) O.text2 else O.text,
                            fontSize = 14.sp,
                            fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal,
                            fontFamily = inter,
                        ),
                    )
                    // Picto teinté selon la nature du temps.
                    Icon(
                        weatherIcon(d.code), null, Modifier.size(20.dp),
                        tint = weatherTint(d.code),
                    )
                    // Takes the remaining width between the icon and the min column, truncated to
                    // one line.
                    Text(
                        WeatherCodes.label(d.code),
                        modifier = Modifier.weight(1f).padding(start = 8.dp),
                        maxLines = 1,
                        style = OType.small.copy(
                            color = if (isSel) O.muted else O.text3
                        ),
                    )
                    // The fixed 30 dp width with end alignment right-aligns minima of different
                    // digit counts against the bar.
                    Text(
                        "${F.n0(d.tMin)}°",
                        modifier = Modifier.width(30.dp),
                        style = TextStyle(
                            color = if (isPast && !isSel) O.text3 else O.text2,
                            fontSize = 14.sp, fontFamily = sora, textAlign = TextAlign.End,
                        ),
                    )
                    // Barre de température min→max ; pour aujourd'hui, repère à
                    // la température actuelle.
                    val nowTemp = if (date == today) w.currentTemp else null
                    // A 74×10 dp canvas drawing a 6 dp track, the day's coloured span and, for
                    // today, a marker.
                    Canvas(
                        modifier = Modifier
                            .padding(horizontal = 6.dp)
                            .size(width = 74.dp, height = 10.dp)
                    ) {
                        // Track thickness in pixels; it is also used as the minimum span width
                        // below.
                        val h = 6.dp.toPx()
                        // Centres the track vertically: (10 dp − 6 dp) / 2 = 2 dp from the top.
                        val y = (size.height - h) / 2f
                        val corner = CornerRadius(h / 2f)
                        // Faint full-width track, so the empty parts of the window stay visible.
                        drawRoundRect(
                            O.w(0x14FFFFFF),
                            topLeft = Offset(0f, y), size = Size(size.width, h), cornerRadius = corner,
                        )
                        // Maps a temperature to x. Example: lo = 2, hi = 18, tMin = 6 gives (6 −
                        // 2) / 16 = 0.25, so x is a quarter of the width. coerceIn keeps results
                        // on the canvas.
                        val lo0 = ((d.tMin - lo) / (hi - lo)).toFloat().coerceIn(0f, 1f) * size.width
                        val hi0 = ((d.tMax - lo) / (hi - lo)).toFloat().coerceIn(0f, 1f) * size.width
                        clipPath(Path().apply {
                            // coerceAtLeast(lo0 + h) gives the span at least the track's height in
                            // width, so a day whose min and max coincide still shows a round dot.
                            addRoundRect(RoundRect(lo0, y, hi0.coerceAtLeast(lo0 + h), y + h, corner))
                        }) {
                            // The gradient spans the whole canvas rather than just the span, so
                            // colour reflects absolute position in the window: cold days show
                            // blue, hot days orange. The clip reveals only the day's range.
                            drawRect(
                                Brush.horizontalGradient(*tempGrad.toTypedArray(), startX = 0f, endX = size.width),
                                topLeft = Offset(0f, y), size = Size(size.width, h),
                            )
                        }
                        // Drawn only on today's row and only when a current temperature exists.
                        // The value is clamped like the bar, so a current temperature outside the
                        // window sits at an end.
                        nowTemp?.let { tc ->
                            val cx = ((tc - lo) / (hi - lo)).toFloat().coerceIn(0f, 1f) * size.width
                            // A dark 7 dp disc under a 5 dp white dot forms a ring that separates
                            // the marker from the gradient.
                            drawCircle(O.surface(0xE6161720), 7.dp.toPx(), Offset(cx, size.height / 2f))
                            drawCircle(O.w(Color.White), 5.dp.toPx(), Offset(cx, size.height / 2f))
                        }
                    }
                    // The bold maximum closes the row, matching the min column's 30 dp width.
                    Text(
                        "${F.n0(d.tMax)}°",
                        modifier = Modifier.width(30.dp),
                        maxLines = 1,
                        style = TextStyle(
                            color = O.text, fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold, fontFamily = sora,
                        ),
                    )
                }
            }
        }
        // Footer naming the forecast source and the rounded position it uses.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Lucide.pin, null, Modifier.size(13.dp), tint = O.text3)
            Spacer(Modifier.width(6.dp))
            Text(
                "Prévisions Open-Meteo à ta position actuelle (arrondie à ~1 km).",
                style = OType.small.copy(color = O.text3),
            )
        }
        // Invokes the same onDismiss as dismissing the sheet itself.
        OrbeButton(
            "Fermer", onClick = onDismiss, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), primary = true,
        )
    }
}
