package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.HrSample
import com.braretix.coachsante.strength.BodyweightLoad
import com.braretix.coachsante.strength.SessionExercise
import com.braretix.coachsante.strength.SetState
import com.braretix.coachsante.strength.StrengthStats
import com.braretix.coachsante.strength.WatchWait
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbeStatTile
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.inter
import com.braretix.coachsante.ui.theme.sora

import kotlinx.coroutines.CoroutineScope

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Format « Lundi 18 août à 13:05 » — pour la fiche détail. */
private val oSessionFmt = DateTimeFormatter.ofPattern("EEEE d MMMM 'à' HH:mm", Locale.FRENCH)

// ── Fiche d'une séance finie — la séance dans son ensemble ────────────────────

/**
 * Le bilan : résumé en tuiles, les exercices faits, et les séries RÉELLES (la fréquence cardiaque
 * est rapportée à chaque série pour voir la récupération). Tout ce qui est une estimation (les
 * calories, sans montre) est étiqueté comme tel.
 */
private fun LazyListScope.sessionSummaryItems(
    bodyKg: Double?,
    container: AppContainer,
    dataState: State<Pair<WorkoutSession, List<HrSample>>?>,
    scope: CoroutineScope,
    onExercise: ((SessionExercise, WorkoutSession, Any?) -> Unit)?,
    onBack: () -> Unit,
) {
    // Until the session and its heart-rate samples are loaded, only the placeholder is emitted and
    // every other item is skipped.
    val data = sessionData(dataState)
    if (data == null) {
        item("loading") { OrbeLoadingPlate(Modifier.fillMaxWidth().padding(vertical = 40.dp)) }
        return
    }
    val (session, hr) = data
    val summary = StrengthStats.summary(session, bodyKg)

    // Calories : celles des séances de la montre qui chevauchent la séance ; sinon une
    // ESTIMATION MET (étiquetée, jamais confondue avec une mesure).
    val health = container.health.state.value
    val day = Instant.ofEpochMilli(session.startedAt).atZone(ZoneId.systemDefault()).toLocalDate()
    // A session without endedAt gets a zero-length window, so only a watch workout that spans
    // startedAt can match.
    val end = session.endedAt ?: session.startedAt
    // Only the workouts of the day the session started on count, in the device time zone. Overlap
    // is strict: a watch workout ending exactly at startedAt is excluded. Workouts without kcal
    // are dropped. If none carries a value, watchKcal stays null so the MET estimate is used
    // rather than a false 0.
    val watchKcal = health.day(day)?.workouts
        ?.filter { it.end > session.startedAt && it.start < end }
        ?.mapNotNull { it.kcal }?.takeIf { it.isNotEmpty() }?.sum()
    // kcal can still be null, for example without a body weight; the calories tile then shows "—".
    val kcal = watchKcal ?: StrengthStats.estimatedKcal(session, bodyKg)

    val hrSets = StrengthStats.hrPerSet(session, hr)

    item("hero") {
        Row(
            Modifier.padding(top = 10.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(56.dp).clip(CircleShape)
                    .background(
                        Brush.radialGradient(
                            listOf(O.accent(0xFFFFB27AL), O.accent(0xFFFF8A3DL), O.accent(0xFFB8521FL)),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Lucide.dumbbell, null, Modifier.size(26.dp), tint = Color.White)
            }
            Column(Modifier.weight(1f)) {
                Text(
                    if (session.maxTest) "Musculation · test de max" else "Musculation",
                    style = OType.caption.copy(
                        color = if (session.maxTest) O.accent(0xFFFFC94AL) else SO.Ember,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                Text(
                    session.name, style = OType.tabTitle.copy(fontSize = 26.sp),
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // French day names format in lowercase ("lundi"), so the first letter is
                // capitalised for display.
                Text(
                    oSessionFmt.format(Instant.ofEpochMilli(session.startedAt)
                        .atZone(ZoneId.systemDefault()))
                        .replaceFirstChar { it.uppercase() },
                    style = OType.caption.copy(color = SO.Meta, fontWeight = FontWeight.Medium),
                )
            }
        }
    }

    item("tiles1") {
        Row(
            Modifier.bleed(4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Minutes are truncated, not rounded: 119 999 ms shows as 1 minute. An open session
            // measures against startedAt.
            OrbeStatTile(
                "Durée", F.hm((session.elapsedMs(session.endedAt
                    ?: session.startedAt) / 60_000L).toInt()),
                Modifier.weight(1f),
                note = session.warmupMs(session.endedAt ?: session.startedAt)
                    .takeIf { it >= 60_000L }
                    ?.let { "dont échauffement ${F.hm((it / 60_000L).toInt())}" },
                icon = Lucide.timer,
            )
            OrbeStatTile(
                "Volume", F.n0(summary.volumeKg), Modifier.weight(1f), "kg",
                icon = Lucide.weight,
            )
            OrbeStatTile(
                if (watchKcal != null) "Calories (montre)" else "Calories (est.)",
                kcal?.let { F.n0(it) } ?: "—", Modifier.weight(1f), "kcal",
                icon = Lucide.flame,
            )
        }
    }
    item("tiles2") {
        Row(
            Modifier.bleed(4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OrbeStatTile(
                "Travail réel", F.hm((summary.workMs / 60_000L).toInt()),
                Modifier.weight(1f), icon = Lucide.activity,
            )
            OrbeStatTile(
                "Repos réel", F.hm((summary.restMs / 60_000L).toInt()),
                Modifier.weight(1f), icon = Lucide.clock,
            )
        }
    }
    // Sans calories de la montre : d'où vient l'estimation, ou comment l'obtenir.
    if (watchKcal == null) item("kcal-note") {
        Text(
            if (bodyKg != null)
                "Estimation sans montre : MET ${F.n1(5.0)} × " +
                    "${F.n1(bodyKg)} kg × durée. Le volume compte aussi ton " +
                    "poids sur les exercices au poids du corps."
            else
                "Renseigne ton poids dans Réglages → Profil pour estimer les calories et le " +
                    "volume au poids du corps.",
            style = OType.small,
        )
    }

    // Pas de fréquence cardiaque : séance sans montre, FC de la montre encore attendue, ou rien
    // sur ce créneau.
    if (hr.isEmpty()) item("hr-note") {
        // Keyed on container.space so recomposition does not create a new history flow each time.
        val history by remember(container.space) { container.space.strength.observeHistory() }
            .collectAsStateWithLifecycle(initialValue = emptyList())
        // Re-reads the session from the observed history so noWatch and the watch-wait state
        // follow live updates. Until the history holds it, the session passed in is used.
        val live = history.firstOrNull { it.id == session.id } ?: session
        // Starts at false and changes only once isAppleConnected returns, so the watch content may
        // first render as not connected.
        val apple by produceState(false, container) {
            value = container.health.isAppleConnected()
        }
        when {
            // noWatch is checked before the wait state: a session marked as done without a watch
            // never shows the waiting panel.
            live.noWatch ->
                Text(
                    "Séance faite sans montre : elle compte avec ses séries et l'estimation des " +
                        "calories.",
                    style = OType.small,
                )
            WatchWait.pending(live, System.currentTimeMillis()) ->
                SeancePlate(
                    Modifier.bleed(4.dp), cornerRadius = 22.dp, pad = PaddingValues(14.dp),
                    gap = 10.dp,
                ) {
                    liveWatchContent(scope, container, live, apple)
                }
            else -> Text("Pas de fréquence cardiaque de la montre sur ce créneau.", style = OType.small)
        }
    }

    // Without exercises, both the section header and the exercise items are omitted.
    if (session.exercises.isNotEmpty()) {
        item("ex-h") { SeanceSection(title = "Exercices", count = session.exercises.size.toString()) }
        // ex.uid becomes a lazy-list key. It must be unique across exercises and must not clash
        // with the fixed keys such as "hero" or "delete", or the list fails at runtime.
        for (ex in session.exercises) item(ex.uid) {
            SeancePlate(Modifier.bleed(4.dp), cornerRadius = 24.dp, pad = PaddingValues(14.dp),
                onClick = onExercise?.takeUnless { ex.exerciseId.startsWith("free:") }
                    ?.let { open ->
                        remember(open, ex, session) { { openExercise(open, ex, session) } }
                    },
                gap = 8.dp) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OrbeExerciseTile(container, ex.exerciseId, ex.muscles, size = 44.dp,
                        icon = 32.dp, corner = 12.dp)
                    Text(ex.name, style = OType.bodyStrong.copy(fontSize = 16.sp),
                        modifier = Modifier.weight(1f), maxLines = 2,
                        overflow = TextOverflow.Ellipsis)
                }
                val bodyweight = BodyweightLoad.isBodyweight(ex)
                // Only DONE sets are listed. The numbering counts those sets alone, so skipped
                // sets leave no gap: DONE, skipped, DONE shows as 1 and 2.
                ex.sets.filter { it.state == SetState.DONE }.forEachIndexed { i, set ->
                    val hr = hrSets[set.uid]
                    val load = if (bodyweight) {
                        // A bodyweight set shows "PDC" alone when its added weight is null or 0,
                        // and "PDC + … kg" only for a positive extra load.
                        val bw = set.weight ?: 0.0
                        "PDC" + (bw.takeIf { it > 0.0 }
                            ?.let { " + ${F.n1(it)} kg" } ?: "")
                    } else "${F.n1(set.weight ?: 0.0)} kg"
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .background(O.w(0x0DFFFFFF))
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier.size(26.dp).clip(CircleShape)
                                .border(1.dp, SO.Field, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "${i + 1}",
                                style = OType.small.copy(color = O.text, fontWeight = FontWeight.SemiBold),
                            )
                        }
                        Text(
                            buildAnnotatedString {
                                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold,
                                    fontFamily = sora)) {
                                    append("${set.reps} × $load")
                                }
                                set.rir?.let { rir ->
                                    withStyle(SpanStyle(color = O.text2, fontSize = 12.sp,
                                        fontFamily = inter)) {
                                        append("  RIR $rir")
                                    }
                                }
                            },
                            style = OType.body.copy(fontSize = 14.sp),
                            modifier = Modifier.weight(1f),
                        )
                        // Each missing heart-rate value is dropped. With none at all, the cell
                        // shows "—" instead of an empty string.
                        Text(
                            listOfNotNull(
                                hr?.avg?.let { "FC ${F.n0(it)}" },
                                hr?.max?.let { "max ${F.n0(it)}" },
                                hr?.restDrop?.let { "récup −${F.n0(it)}" },
                            ).joinToString(" · ").ifBlank { "—" },
                            style = OType.small.copy(textAlign = TextAlign.End), // taille + dim par défaut
                        )
                    }
                }
            }
        }
    }

    item("delete") {
        OrbeGhostButton(
            "Supprimer cette séance",
            remember(scope, container, session, onBack) {
                { deleteSession(scope, container, session, onBack) }
            },
            Modifier.fillMaxWidth().padding(top = 8.dp), icon = Lucide.trash2, tint = O.alert,
        )
    }
}
