package com.braretix.coachsante.ui.screens

import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.Readiness
import com.braretix.coachsante.scoring.PlannedToday
import com.braretix.coachsante.strength.PlannedEffort
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.theme.Lucide

/**
 * Ligne « dernière synchro » : fraîcheur des données + actualisation manuelle.
 */
@Composable
private fun LastDataLine(
    state: HealthState,
    now: Long,
    onRefresh: () -> Unit,
) {
    // Takes the newest sample across all days. If no day has one, or the newest is more than a
    // minute ahead, it uses updatedAt instead. An updatedAt of 0 or less counts as absent, so the
    // label falls to "Pas encore de données".
    val lastSample = state.days.mapNotNull { it.lastSampleAt }.maxOrNull()
        // Filet : un échantillon daté de plus d'une minute dans le futur est ignoré ;
        // on retombe alors sur l'heure de chargement.
        ?.takeIf { it <= now + 60_000 }
        ?: state.updatedAt.takeIf { it > 0 }
    val label = when {
        // Pendant l'actualisation, pas d'horodatage.
        state.refreshing -> "Actualisation…"
        lastSample == null -> "Pas encore de données"
        else -> {
            val z = java.time.ZoneId.systemDefault()
            val t = java.time.Instant.ofEpochMilli(lastSample).atZone(z)
            // This counts calendar days in the device zone, not 24 h spans. A sample at 23:50 read
            // at 00:10 gives 1, so it shows "hier". A sample up to a minute ahead across midnight
            // gives -1 and shows as a date.
            val days = java.time.LocalDate.now(z).toEpochDay() -
                t.toLocalDate().toEpochDay()
            val hm = "%02d:%02d".format(t.hour, t.minute)
            when (days) {
                0L -> "Actualisé $hm"
                1L -> "Actualisé hier $hm"
                else -> "Actualisé le ${t.dayOfMonth}/${t.monthValue}"
            }
        }
    }
    // Plus de 3 h : affiché en couleur d'alerte.
    val stale = lastSample != null && now - lastSample > 3 * 3_600_000L
    // The transition always runs. The icon reads spin only while refreshing, otherwise it stays at
    // 0°. A linear 900 ms turn makes the loop seamless.
    val spin by androidx.compose.animation.core.rememberInfiniteTransition(label = "actualisation")
        .animateFloat(
            initialValue = 0f, targetValue = 360f,
            animationSpec = androidx.compose.animation.core.infiniteRepeatable(
                androidx.compose.animation.core.tween(900, easing = androidx.compose.animation.core.LinearEasing)
            ),
            label = "tour",
        )
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .coachClickable(onClick = onRefresh)
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .semantics(mergeDescendants = false) {
                // The icon has no description, so this label carries both the freshness text and
                // the refresh action for screen readers.
                contentDescription = "$label. Actualiser les données de la montre"
            },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            maxLines = 1,
            style = OType.micro.copy(
                color = if (stale) O.warn else O.text3,
                fontSize = 11.5.sp,
            ),
        )
        Icon(
            Lucide.RefreshCw,
            null,
            Modifier
                .size(13.dp)
                .rotate(if (state.refreshing) spin else 0f),
            tint = if (stale) O.warn else O.text2,
        )
    }
}

/** Carte « aujourd'hui » : le plan du jour, ouvrable d'un tap. */
@Composable
private fun TodayPlate(
    planned: List<PlannedToday>,
    readiness: Readiness,
    effort: PlannedEffort,
    stayActive: Boolean = false,
    onOpen: () -> Unit = {},
) {
    OrbePlate(
        onClick = onOpen,
        radius = 28.dp,
        grain = O.accent(Color(0xFFFF9A5C)),
        contentAlignment = Alignment.TopStart,
        padding = PaddingValues(14.dp, 12.dp, 14.dp, 10.dp),
        spacing = 6.dp,
    ) { TodayPlateContent(planned, stayActive, readiness, effort, this) }
}
