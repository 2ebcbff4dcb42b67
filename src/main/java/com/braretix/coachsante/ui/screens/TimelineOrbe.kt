/*
 * Builds a day's timeline from two sources: the health state (sleep, naps, watch workouts, scores)
 * and the strength history observed from `container.space.strength`. Events are collected as
 * `TlOrbeEvent` values and sorted by time. They are then flattened into `TlEntry` rows: an hour
 * header whenever the hour changes, then the event tile. On today's date, a single "now" line goes
 * before the first future event, or at the end. Tiles route taps to `onScore` or `onWorkout`, and
 * the last item calls `onAdd` with the date.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.theme.Lucide
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Derives every color of a tile from one color: the color itself, a 0.12 alpha factor, a copy at
 * 30 % alpha, and the color twice more. `TimelineTile` applies `baseAlpha` to `base` for its fill.
 */
private fun tint(c: androidx.compose.ui.graphics.Color) = TlTint(c, 0.12f, c.copy(alpha = 0.3f), c, c)

/**
 * Converts epoch milliseconds to zero-padded local time in the device zone; 7:05 gives "07:05".
 */
private fun hm(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalTime().let { "%02d:%02d".format(it.hour, it.minute) }

/**
 * La journée heure par heure (`timeline/{day}`) : réveil et coucher, siestes, séances de la montre
 * et de musculation ; le trait « maintenant » sur la journée en cours.
 */
@Composable
fun TimelineOrbe(
    container: AppContainer,
    date0: LocalDate,
    onBack: () -> Unit,
    onScore: (dateIso: String, openAt: LocalDate) -> Unit,
    onWorkout: (id: String) -> Unit,
    onAdd: (LocalDate) -> Unit,
) {
    val health by container.health.state.collectAsStateWithLifecycle()
    // Remembered per `container.space`, so the history flow is not recreated on each
    // recomposition. It starts as an empty list until the first emission.
    val history by remember(container.space) { container.space.strength.observeHistory() }.collectAsStateWithLifecycle(emptyList())
    // Events are rebuilt only when the health state updates, the history emits, or the date
    // changes.
    val events = remember(health.updatedAt, history, date0) {
        val d = health.day(date0)
        val score = health.score(date0)
        buildList {
            // Wake-up event with the time asleep as hours and two-digit minutes: 452 min gives "7
            // h 32 de sommeil". A tap calls `onScore` with "sleep" and the date.
            d?.sleep?.let { s ->
                add(TlOrbeEvent(s.wake, "Réveil", Lucide.sunrise, tint(O.sleepSoft), score?.sleep,
                    "${s.asleepMin / 60} h ${(s.asleepMin % 60).toString().padStart(2, '0')} de sommeil") { onScore("sleep", date0) })
            }
            // Naps carry no score, and tapping them does nothing.
            d?.naps?.forEach { n -> add(TlOrbeEvent(n.start, "Sieste", Lucide.moon, tint(O.sleepSoft), null, "${n.minutes} min") {}) }
            // The average heart rate is appended, truncated, only when present: 62 min at 141.8
            // gives "62 min, FC moy. 141". A tap opens the workout by its id.
            d?.workouts?.forEach { w ->
                add(TlOrbeEvent(w.start, w.typeLabel, Lucide.activity, tint(O.effortSoft), null,
                    "${w.minutes} min" + (w.avgHr?.let { ", FC moy. ${it.toInt()}" } ?: "")) { onWorkout(w.id) })
            }
            // `sessionsOn` keeps only finished sessions that started on this date.
            TodayCoach.sessionsOn(history, date0).forEach { s ->
                add(TlOrbeEvent(s.startedAt, s.name, Lucide.dumbbell, tint(O.effortSoft), null, "Musculation") {})
            }
            // The effort score is placed at 23:59 local time, so after sorting it follows every
            // earlier event of the day.
            score?.effort?.let { e ->
                add(TlOrbeEvent(date0.atTime(23, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                    "Effort du jour", Lucide.flame, tint(O.effortSoft), e, "Score d'effort") { onScore("effort", date0) })
            }
        }.sortedBy { it.time }
    }
    // Read at each composition rather than remembered, so the "now" line moves on every
    // recomposition.
    val now = System.currentTimeMillis()
    // `today` is true only when `date0` matches the current local date.
    val today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate() == date0
    val entries: List<TlEntry> = buildList {
        // Starting at -1 makes the first event always get an hour header. `nowPlaced` starts true
        // on other days, so no "now" line is added for them.
        var lastHour = -1
        var nowPlaced = !today
        events.forEach { e ->
            if (!nowPlaced && e.time > now) { add(TlNow); nowPlaced = true }
            val h = Instant.ofEpochMilli(e.time).atZone(ZoneId.systemDefault()).hour
            // Events are sorted, so each hour gets its header once, before its first event.
            // `first` tells the tile entry it opens that hour.
            val first = h != lastHour
            if (first) { add(TlHour(h)); lastHour = h }
            add(TlEv(e, first))
        }
        // When no event lies after "now", including a day with no events, the line goes at the
        // end. As a result, today always has at least one entry.
        if (!nowPlaced) add(TlNow)
    }
    OrbePage(title = "Ma journée", onBack = onBack) {
        // Because of that, the empty message can only appear on a day other than today.
        if (entries.isEmpty()) item("vide") { Text("Rien de mesuré ce jour.", style = OType.caption) }
        entries.forEach { t ->
            item(t.key) {
                when (t) {
                    is TlHour -> Text("%02d h".format(t.h), style = OType.kicker, modifier = Modifier.padding(top = 6.dp))
                    is TlNow -> Box(Modifier.fillMaxWidth().height(2.dp).background(O.accent(0xFFFF8080)))
                    is TlEv -> TimelineTile(t.e)
                }
            }
        }
        // The add button is always the last item.
        item("ajout") { OrbeButton("Ajouter à ma journée", { onAdd(date0) }, Modifier.fillMaxWidth(), icon = Lucide.plus) }
    }
}

/**
 * Modifier order matters here: `clip` comes before `background`, so the fill follows the rounded
 * corners. `padding` comes after `coachClickable`, so the whole tile, padding included, responds
 * to taps.
 */
@Composable
private fun TimelineTile(e: TlOrbeEvent) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(e.tint.base.copy(alpha = e.tint.baseAlpha))
            .border(1.dp, e.tint.border, shape).coachClickable(onClick = e.onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(e.icon, null, Modifier.size(18.dp), tint = e.tint.icon)
        Spacer(Modifier.width(10.dp))
        // The weight makes the text column take the remaining width, which pushes the score to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(e.title, style = OType.bodyStrong)
            Text("${hm(e.time)} · ${e.detail}", style = OType.caption)
        }
        // A score appears only for events that carry one: the wake-up and effort entries.
        e.pct?.let { Text(it.toString(), style = OType.numberSmall.copy(color = e.tint.pct)) }
    }
}
