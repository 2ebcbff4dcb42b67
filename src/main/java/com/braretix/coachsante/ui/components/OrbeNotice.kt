/*
 * Decides when the Orbe should raise a notice about unusual health trends, and draws the bubble
 * that invites the user to open it. rememberOrbeNotice re-runs anomaly detection whenever the
 * health state's update time changes. It then builds an OrbeNotice whose hash encodes each trend's
 * key and direction plus today's date. The notice is hidden once that hash equals the value stored
 * under a key-value entry. markNoticeSeen writes that hash, and the observed flow then makes the
 * notice disappear. When no notice shows, the Orbe's mood follows a timed idle cycle.
 */
package com.braretix.coachsante.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.scoring.Anomalies
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.CoachType
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** L'Orbe remarque quelque chose dans les tendances. */
class OrbeNotice(
    val trends: List<Anomalies.Trend>,
    val hash: String,
) {
    /**
     * The mood is WORRIED if at least one trend is flagged worrying, otherwise THINKING, and it is
     * recomputed on each read.
     */
    val mood: BuddyMood get() = if (trends.any { it.worrying }) BuddyMood.WORRIED else BuddyMood.THINKING

    /**
     * Builds a French message with one line per trend. The plural endings are added only for more
     * than one trend, so 1 trend gives "tendance inhabituelle" and 2 trends give "tendances
     * inhabituelles".
     */
    val prompt: String get() = buildString {
        append("J'ai remarqué ${trends.size} tendance${if (trends.size > 1) "s" else ""} inhabituelle${if (trends.size > 1) "s" else ""} dans mes données ces derniers jours :\n")
        trends.forEach { append("- ").append(it.text).append("\n") }
        append("Explique-moi ce que ça peut vouloir dire et ce que je peux faire, sans dramatiser.")
    }
}

/**
 * Key-value entry holding the hash of the last notice marked seen.
 */
private const val KEY_SEEN = "orbe_notice_seen"

/**
 * S'il y a une anomalie santé qui n'a pas encore été vue, elle est renvoyée comme notice active.
 * Returns (notice actuelle visible ou null, mood de l'Orbe à passer au composant Orbe).
 */
@Composable
fun rememberOrbeNotice(container: AppContainer): Pair<OrbeNotice?, BuddyMood> {
    val health by container.health.state.collectAsStateWithLifecycle()
    // Keyed on container.space, so the observing flow is recreated only when space changes, not on
    // every recomposition.
    val seenFlow = remember(container.space) { container.db.kv().observe(KEY_SEEN) }
    // Starts as null, so until the stored value arrives, any active notice counts as unseen.
    val seen by seenFlow.collectAsStateWithLifecycle(initialValue = null)

    // Recomputed only when updatedAt changes. Trends with z > 0 get "+" and all others get "-", so
    // keys a (rising) and b (falling) hash to "a:+|b:-:" followed by the date. Because the date is
    // part of the hash, the same trends seen on an earlier day show again.
    val active = remember(health.updatedAt) {
        val anomalies = Anomalies.detect(health)
        if (anomalies.isEmpty()) null
        else OrbeNotice(
            trends = anomalies,
            hash = anomalies.joinToString("|") { "${it.key}:${if (it.z > 0) "+" else "-"}" } + ":" + LocalDate.now(),
        )
    }

    // Vie de l'Orbe au repos : change d'humeur toutes les 14 s.
    var idle by remember { mutableStateOf(BuddyMood.NEUTRAL) }
    // Runs once while this composable stays in composition and is cancelled when it leaves.
    LaunchedEffect(Unit) {
        val cycle = listOf(BuddyMood.NEUTRAL, BuddyMood.HAPPY, BuddyMood.NEUTRAL,
            BuddyMood.THINKING, BuddyMood.NEUTRAL, BuddyMood.PLAYFUL)
        var i = 0
        while (true) {
            delay(14_000)
            // The index wraps after six steps, so the first change goes to HAPPY after 14 s and
            // the whole cycle repeats every 84 s.
            i = (i + 1) % cycle.size
            idle = cycle[i]
        }
    }

    // A notice shows only when an anomaly exists and its hash differs from the stored one.
    val showing = active?.takeIf { it.hash != seen }
    // While a notice is shown its mood wins; otherwise the idle mood is used.
    return showing to (showing?.mood ?: idle)
}

/**
 * The write is launched in the container's scope and returns at once. The notice hides only when
 * the observed key emits the new hash.
 */
fun markNoticeSeen(container: AppContainer, notice: OrbeNotice) {
    container.scope.launch {
        container.db.kv().put(KvEntity(KEY_SEEN, notice.hash))
    }
}

/** Bulle animée « J'ai quelque chose à te dire », cliquable. */
@Composable
fun NoticeBubble(
    visible: Boolean,
    worried: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Enter and exit both scale from a point 10% across and at the bottom edge, near where the
    // tail sits.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn() + scaleIn(transformOrigin = TransformOrigin(0.1f, 1f)),
        exit = fadeOut() + scaleOut(transformOrigin = TransformOrigin(0.1f, 1f)),
    ) {
        Column(horizontalAlignment = Alignment.Start) {
            // The border is warn when worried and sleepEnd otherwise, at 45% alpha. Clickable
            // comes before padding, so the touch area includes the padding.
            Row(
                modifier = Modifier
                    .background(O.surface(0xF21C1E2A), RoundedCornerShape(18.dp))
                    .border(
                        1.dp,
                        (if (worried) CoachColors.warn else CoachColors.sleepEnd).copy(alpha = 0.45f),
                        RoundedCornerShape(18.dp)
                    )
                    .coachClickable(onClick = onClick)
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("J'ai quelque chose à te dire", style = CoachType.bodyStrong, color = CoachColors.textPrimary)
                Spacer(Modifier.width(6.dp))
                Icon(Lucide.chevronRight, null, Modifier.size(14.dp), tint = CoachColors.textSecondary)
            }
            // queue de bulle
            Box(
                Modifier
                    .padding(start = 22.dp)
                    .size(10.dp)
                    .background(
                        O.surface(0xF21C1E2A),
                        RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 10.dp, bottomStart = 10.dp)
                    )
            )
        }
    }
}
