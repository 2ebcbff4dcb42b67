/*
 * Shows a progressive-overload review: it loads a review point and per-exercise proposals, derives
 * a target per exercise with Progression.plan, and lets the user include or exclude each proposal
 * before validating. Choices live in a snapshot map keyed by exercise id, where a missing entry
 * counts as included. Each tweak and each validation runs in the screen's coroutine scope and then
 * calls reload(), so the header, counts and rows recompose from fresh state. A toast reports the
 * validation and clears itself after two seconds.
 */
package com.braretix.coachsante.ui.screens.strength

// Left out of the build: a second version of the overload review (OverloadOrbe(onBack, onAsk) and its
// content) built on OverloadPrescription, CycleReview, LoadMemory and the C/HedvigLetterSans kit, none of
// which the tree holds; SeancesStrengthOrbe.kt keeps OverloadOrbe(container, ...) on OverloadStore.

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Renders the action list from a choice map owned by the caller and forwards toggles and tweaks
 * through callbacks. Pending proposals and targets are read once at first composition, because
 * remember has no keys, so later changes to OverloadPrescription are not seen here.
 */
@Composable
private fun OrbeProgressionReviewContent(
    choice: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    onToggle: (String, Boolean) -> Unit,
    onTweak: (String, String, Double, Int) -> Unit,
) {
    val pending = remember { mutableStateOf(com.braretix.coachsante.strength.OverloadPrescription.pending) }
    val targets = remember { mutableStateOf(com.braretix.coachsante.strength.OverloadPrescription.targets) }
    // Unset ids count as checked: with three proposals and one set to false, this reads "Actions
    // (2/3)".
    Text(
        "Actions (${pending.value.count { choice[it.exerciseId] ?: true }}/${pending.value.size})",
        color = C.Dim, fontFamily = HedvigLetterSans, fontWeight = FontWeight.Bold, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
    // When nothing is pending, a single message replaces the rows.
    if (pending.value.isEmpty()) Text("Séries b\u00e9tons valid\u00e9es.", color = C.Dim,
        fontFamily = HedvigLetterSans, fontSize = 13.sp)
    else pending.value.forEach { pr ->
        CyclePrescriptionRow(
            proposal = pr,
            checked = choice[pr.exerciseId] ?: true,
            onToggle = { onToggle(pr.exerciseId, it) },
            onTweak = { kind, current -> onTweak(pr.exerciseId, kind, current, pr.proposedReps) },
            target = targets.value[pr.exerciseId],
        )
        Spacer(Modifier.height(6.dp))
    }
}

@Composable
private fun OverloadOrbe(onBack: () -> Unit, onAsk: () -> Unit) {
    // Stays null until a review supplies a date, and while it is null the header shows no trailing
    // text.
    val point = remember { mutableStateOf<java.time.LocalDate?>(null) }
    val pending = remember { mutableStateOf(com.braretix.coachsante.strength.OverloadPrescription.pending) }
    val targets = remember { mutableStateOf(com.braretix.coachsante.strength.OverloadPrescription.targets) }
    // An empty string means no toast is shown.
    val toast = remember { mutableStateOf("") }
    // Choix « inclus au cycle » par exercice : inclus si absent.
    val choice = remember { mutableStateMapOf<String, Boolean>() }
    val ctx = LocalContext.current
    // The store is created once for the screen's lifetime and is bound to the current context.
    val store = remember { com.braretix.coachsante.strength.OverloadStore(ctx) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    /** (Re)charge : lecture synchrone si elle est déjà disponible, sinon recalcul en coroutine. */
    fun reload() {
        // When a review is already available, this path takes its point and proposals, and
        // computes the targets from those proposals.
        val direct = store.forReview()
        // The synchronous path sets the same state as the coroutine path, but without suspending.
        if (direct != null) {
            point.value = direct.point
            pending.value = direct.proposals
            targets.value = com.braretix.coachsante.strength.Progression.plan(direct.proposals).targets
            // Drops choices for exercises that are no longer proposed and defaults new ones to
            // true. The toList copy lets keys be removed while iterating. For example, with
            // choices {a, b} and proposals [b, c], a is removed and c is set to true.
            for (k in choice.keys.toList()) if (pending.value.none { it.exerciseId == k }) choice.remove(k)
            for (p in pending.value) if (choice[p.exerciseId] == null) choice[p.exerciseId] = true
            return
        }
        scope.launch {
            // If the refreshed review is null, an empty review is used instead, so point becomes
            // null and the empty-list message shows.
            val review = store.forReviewRefreshed() ?: com.braretix.coachsante.strength.CycleReview(null, emptyList())
            point.value = review.point
            pending.value = review.proposals
            val plan = com.braretix.coachsante.strength.Progression.plan(review.proposals)
            targets.value = plan.targets
            // Only this path records the plan's loaded hints.
            LoadMemory.remember(plan.loadedHints)
            // Réaligne les choix sur les propositions courantes.
            for (k in choice.keys.toList()) if (review.proposals.none { it.exerciseId == k }) choice.remove(k)
            for (p in review.proposals) if (choice[p.exerciseId] == null) choice[p.exerciseId] = true
        }
    }
    // Runs once when the screen enters composition. Later reloads come from tweaks and validation.
    androidx.compose.runtime.LaunchedEffect(Unit) { reload() }

    Column(modifier = Modifier.fillMaxSize().background(C.Bg)) {
        OrbeDetailHeader(
            title = "Surcharge progressive",
            onBack = onBack,
            trailing = point.value?.let { "Point du ${oPointFmt.format(it)}" },
            action = { GlassButton(Lucide.messageCircle, "Demander à Halyn", onAsk) },
        )
        // weight(1f) gives the list whatever height the header leaves, so the toast below still
        // has room.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 28.dp),
        ) {
            item {
                Text(orbeIntro, color = C.Dim, fontFamily = HedvigLetterSans, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
            }
            // With no proposals, the count and the validate button are skipped entirely.
            if (pending.value.isEmpty()) {
                item {
                    Spacer(Modifier.height(4.dp))
                    Text("Séries bâtons validées ou ajustées dans Mon cycle.", color = C.Dim,
                        fontFamily = HedvigLetterSans, fontSize = 13.sp)
                }
            } else {
                item {
                    Text(
                        "Actions (${pending.value.count { choice[it.exerciseId] ?: true }}/${pending.value.size})",
                        color = C.Dim, fontFamily = HedvigLetterSans, fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    pending.value.forEachIndexed { _, pr ->
                        CyclePrescriptionRow(
                            proposal = pr,
                            checked = choice[pr.exerciseId] ?: true,
                            // Décocher : exclut la proposition du cycle.
                            onToggle = { on -> choice[pr.exerciseId] = on },
                            onTweak = { kind, cur ->
                                scope.launch {
                                    // The tweak is persisted first and reload() runs afterwards.
                                    // Running them in this order lets the row pick up the tweaked
                                    // proposal and its recomputed target.
                                    com.braretix.coachsante.strength.OverloadPrescription.tweakPending(
                                        ctx, kind, pr.exerciseId, cur, pr.proposedReps)
                                    reload()
                                }
                            },
                            target = targets.value[pr.exerciseId],
                        )
                        Spacer(Modifier.height(6.dp))
                    }
                }
                item {
                    // This is the same count as the heading. With four proposals all unset the
                    // label is "Tout valider", and with one unchecked it is "Valider mes choix (3
                    // sur 4)".
                    val n = pending.value.count { choice[it.exerciseId] ?: true }
                    val label = if (n == pending.value.size) "Tout valider"
                    else "Valider mes choix ($n sur ${pending.value.size})"
                    SeanceButton(text = label, onClick = { scope.launch {
                        // Counts the pending proposals whose exercise id no longer appears in
                        // OverloadPrescription.pending after each acceptance step.
                        var srcs = 0
                        for (p in pending.value) {
                            // Only checked or unset proposals are accepted, and unchecked ones are
                            // left pending.
                            if (choice[p.exerciseId] ?: true) store.acceptPending(p.exerciseId, p.rx)
                            if (com.braretix.coachsante.strength.OverloadPrescription.pending.none { it.exerciseId == p.exerciseId }) srcs++
                        }
                        toast.value = "$srcs choix envoyés pour le prochain cycle"
                        // Reloads after the loop, so the list and the choice map match whatever
                        // proposals remain.
                        reload()
                    } }, modifier = Modifier.bleed(4.dp).fillMaxWidth().padding(top = 6.dp), height = 54.dp, fontSize = 16.sp) { com.braretix.coachsante.ui.theme.Ico(com.braretix.coachsante.ui.theme.Lucide.check, color = Color(0xFF031008), size = 18.dp) }
                }
            }
        }
        // The toast sits under the list inside the column, not as an overlay on top of it.
        if (toast.value.isNotEmpty()) Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) {
            GlassCard(borderColor = C.Accent, pad = 12.dp) {
                Box(Modifier.fillMaxWidth(), Alignment.Center) { Text(toast.value, color = C.Text, fontFamily = HedvigLetterSans, fontSize = 13.sp) }
            }
        }
        // Keyed on the text, so a new message restarts the two-second timer. Clearing the text
        // relaunches the effect, which then does nothing.
        LaunchedEffect(toast.value) { if (toast.value.isNotEmpty()) { delay(2000); toast.value = "" } }
    }
}

