package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.ChatRunner
import com.braretix.coachsante.data.prefs.SituationKind
import com.braretix.coachsante.data.prefs.SituationPeriod
import com.braretix.coachsante.data.prefs.SituationStore
import com.braretix.coachsante.data.prefs.Situations
import com.braretix.coachsante.strength.SessionStatus
import com.braretix.coachsante.ui.components.OrbeDatePickerSheet
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeDialog
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbeSheet
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Enquête de situation : affiche la question pour la première situation
 * arrivée à échéance, seulement sur les écrans principaux et quand rien
 * d'autre n'est en cours. Jamais répondu → passe directement au changement.
 */
@Composable
fun SituationCheckHost(
    container: AppContainer,
    route: String,
    enabled: Boolean,
) {
    // Demo mode never asks.
    if (!enabled || container.demo) return
    // A new store is made when the space changes, so periods and checks follow the active space.
    val store = remember(container.space) { SituationStore(container.db.kv()) }
    val periods by remember(store) { store.observe() }.collectAsStateWithLifecycle(initialValue = null)
    val scopeOpen by MorningPopups.settled.collectAsStateWithLifecycle()
    val strengthSession by container.space.strength.active.collectAsStateWithLifecycle()
    val chat by ChatRunner.state.collectAsStateWithLifecycle()
    // Ticks every minute so a situation that becomes due is asked without needing any other state
    // change.
    val nowMs by produceState(initialValue = System.currentTimeMillis()) {
        while (true) {
            delay(60_000)
            value = System.currentTimeMillis()
        }
    }
    // Migration silencieuse au premier passage (les erreurs sont ignorées).
    LaunchedEffect(Unit) {
        runCatching { store.migrate(container.settings.current().profile) }
    }
    // Date du dernier contrôle de chaque situation, recalculée quand les
    // périodes changent ou qu'une réponse est enregistrée.
    var answered by remember { mutableStateOf(0) }
    val checks by produceState<Map<SituationKind, Long?>?>(initialValue = null, periods, answered) {
        value = SituationKind.entries.associateWith { store.lastCheck(it) }
    }
    // Show nothing until both the periods and the last-check dates have loaded, so nothing is
    // judged due from incomplete data.
    val ps = periods ?: return
    val ch = checks ?: return
    // Seulement sur les écrans principaux, hors séance de musculation
    // active et quand le coach ne répond pas.
    val screenFree = route in setOf("home", "journal", "activity", "biology") &&
        strengthSession?.status != SessionStatus.ACTIVE && chat?.busy != true
    if (!scopeOpen || !screenFree) return
    // Only one question at a time: the first due kind in enum declaration order. The others wait
    // until it has been answered.
    val kind = SituationKind.entries.firstOrNull {
        Situations.due(it, Situations.current(ps, it), ch[it], nowMs)
    } ?: return
    SituationAsk(container, store, kind, Situations.current(ps, kind)) { answered++ }
}

/** L'enquête calme : la question, puis qu'est-ce qui a changé. */
@Composable
private fun SituationAsk(
    container: AppContainer,
    store: SituationStore,
    kind: SituationKind,
    cur: SituationPeriod?,
    onAnswered: () -> Unit,
) {
    val scope = container.scope
    // Jamais rempli → pas de « oui toujours » : rien à confirmer, directement
    // au changement.
    var changing by remember(kind) { mutableStateOf(cur == null) }
    if (!changing && cur != null) {
        // With no parsed date, the raw from text is shown as is.
        val since = if (Situations.isAlways(cur.fromDate)) {
            "Depuis toujours"
        } else {
            "Depuis le " + (cur.fromDate?.let { dFmt.format(it) } ?: cur.from) + (if (cur.approx) " environ" else "")
        }
        OrbeDialog(
            // Toucher dehors confirme aussi la situation actuelle.
            onDismiss = { scope.launch { store.confirm(kind); onAnswered() } },
            title = kind.question(cur.value),
            body = "$since. Ça me permet de voir si ton sommeil et ta récupération changent avec ta situation.",
            confirm = "Oui, toujours",
            onConfirm = { scope.launch { store.confirm(kind); onAnswered() } },
            dismiss = "Non, ça a changé",
            onDismissAction = { changing = true },
        )
        return
    }
    // « Plus tard » confirme la situation ; pour un travail jamais rempli,
    // « Ne plus me demander » coupe la question.
    SituationChangeSheet(
        kind = kind,
        cur = cur,
        onDone = { period ->
            scope.launch {
                store.add(period)
                // A love situation is also copied into the profile's relationship and
                // relationshipSince, so the profile keeps the latest period.
                if (kind == SituationKind.LOVE) {
                    val s = container.settings
                    s.setProfile(
                        s.current().profile.copy(
                            relationship = period.value,
                            relationshipSince = period.from,
                        ),
                    )
                }
                onAnswered()
            }
        },
        onLater = {
            scope.launch {
                if (cur == null && kind == SituationKind.WORK) store.mute(kind)
                else store.confirm(kind)
                onAnswered()
            }
        },
        laterLabel = if (cur == null && kind == SituationKind.WORK) "Ne plus me demander" else "Plus tard",
    )
}

/**
 * Feuille « ta situation » : choix de la nouvelle valeur et de sa date de
 * début (approximative ou précise).
 */
@Composable
internal fun SituationChangeSheet(
    kind: SituationKind,
    cur: SituationPeriod?,
    onDone: (SituationPeriod) -> Unit,
    onLater: () -> Unit,
    laterLabel: String = "Plus tard",
) {
    val today = LocalDate.now()
    var value by remember(kind) { mutableStateOf<String?>(null) }
    var from by remember(kind) { mutableStateOf<LocalDate?>(null) }
    var approx by remember { mutableStateOf(true) }
    var picker by remember { mutableStateOf(false) }
    // The approximate choices depend on the selected value, so they are recomputed whenever a chip
    // is picked.
    val approxChoices = Situations.approxChoices(kind, value)
    // value!! relies on confirmEnabled requiring a non-null value and date. LocalDate.toString()
    // stores the start as ISO yyyy-MM-dd, and approx records whether it came from a rough chip or
    // the picker.
    OrbeSheet(
        onDismiss = onLater,
        title = if (cur == null) kind.label else "Ta situation a changé",
        sub = "Je garde chaque période pour comparer ton sommeil, ta VFC et ta récupération de l'une à l'autre.",
        confirm = "Enregistrer",
        onConfirm = { onDone(SituationPeriod(kind, value!!, from.toString(), approx, System.currentTimeMillis())) },
        confirmEnabled = value != null && from != null && value != cur?.value,
    ) {
        Text(if (cur == null) "Ta situation" else "Maintenant", style = OType.sectionSmall)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The current value is left out of the chips, and the confirm button also requires a
            // different value, so a "change" can never record the same value again.
            for ((key, label) in kind.options.filter { it.first != cur?.value }) {
                OrbeChip(label = label, selected = value == key, onClick = { value = key })
            }
        }
        Text("Depuis quand ?", style = OType.sectionSmall)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for ((months, label) in approxChoices) {
                // The chip counts as selected only while approx is set and the date equals this
                // anchor. A precise date that falls on the same day does not light it.
                val anchor = Situations.approxDate(today, months)
                OrbeChip(
                    label = label,
                    selected = approx && from == anchor,
                    onClick = { from = anchor; approx = true },
                )
            }
            // Shows the picked date only for a precise choice. Otherwise it keeps offering the
            // picker.
            OrbeChip(
                label = if (approx || from == null) "Date précise…" else dFmt.format(from!!),
                selected = !approx && from != null,
                onClick = { picker = true },
            )
        }
        OrbeGhostButton(
            label = laterLabel,
            onClick = onLater,
            modifier = Modifier.fillMaxWidth(),
            height = 44.dp,
        )
    }
    // Sélecteur de date précise, ouvert par la puce « Date précise… ».
    if (picker) {
        // max = today rules out a future start date. The picker opens on the current choice, or on
        // today if none.
        OrbeDatePickerSheet(
            title = "Depuis quand ?",
            initial = from ?: today,
            max = today,
            onPick = { from = it; approx = false; picker = false },
            onDismiss = { picker = false },
        )
    }
}

/**
 * Day without a leading zero and the full month name in French.
 */
private val dFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH)
