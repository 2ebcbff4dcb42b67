package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePage
import java.time.LocalDate

@Composable
fun OverloadOrbe(container: AppContainer, onBack: () -> Unit, onAsk: () -> Unit) {
    val store = container.space.strength.overload
    // Keyed on container.space so the flow is built once per space. Without it, every
    // recomposition would create a new flow and restart collection from the empty initial value.
    val pending by remember(container.space) { store.observePending() }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    val targets by remember(container.space) { store.observeTargets() }
        .collectAsStateWithLifecycle(initialValue = emptyMap())
    // Choix par proposition.
    val choice = remember { mutableStateMapOf<String, ApplyMode>() }
    val scope = rememberCoroutineScope()
    var toast by remember { mutableStateOf<String?>(null) }
    // Date la plus récente parmi les propositions (jours illisibles ignorés).
    val point = pending.mapNotNull { prop ->
        runCatching { LocalDate.parse(prop.day) }.getOrNull()
    }.maxOrNull()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        OrbePage(
            atmosphere = Atmosphere.BRAISE,
            heroHeight = 290.dp,
            spacing = 10.dp,
            header = { OrbeHeader(onBack = onBack, point = point, onAsk = onAsk) },
        ) {
            item(key = "intro") { OrbeIntro() }

            // --- Propositions en attente ---
            item(key = "p-h") {
                SeanceSection(
                    title = "Propositions",
                    modifier = Modifier.padding(top = 6.dp),
                    titleSize = 18.sp,
                    right = pending.size.takeIf { it > 0 }?.toString(),
                )
            }
            if (pending.isEmpty()) {
                item(key = "p-empty") {
                    SeancePlate(Modifier.bleed(4.dp), padding = 24.dp, tint = O.w(0x14FFFFFFuL)) {
                        Text("Aucune proposition en attente", style = OType.bodyStrong)
                        Text(
                            "Demande à Halyn un point de suivi « surcharge progressive » " +
                                "(par exemple toutes les deux semaines) : il proposera les nouvelles " +
                                "charges ici.",
                            style = OType.caption,
                        )
                        SeanceButton(
                            label = "Demander à Halyn", onClick = onAsk,
                            modifier = Modifier.padding(top = 2.dp), height = 46.dp, textSize = 15.sp,
                            icon = { SeanceAskIcon() },
                        )
                    }
                }
            }
            // Keys must be unique within the list, so each exerciseId may appear only once among
            // pending proposals. The "p-" and "t-" prefixes keep them from clashing with target
            // keys.
            items(pending, key = { "p-${it.exerciseId}" }) { proposal ->
                ProposalItem(proposal, choice, container)
            }

            // Validation appears only when the empty plate does not.
            if (pending.isNotEmpty()) {
                item(key = "validate") {
                    // Gets a setter because the toast state belongs to this screen.
                    ValidateSection(scope, pending, store, choice, toast) { toast = it }
                }
            }

            // --- Cibles ---
            item(key = "t-h") {
                TargetsHeader()
            }
            if (targets.isEmpty()) {
                item(key = "t-empty") {
                    TargetsEmpty()
                }
            }
            // Sorted by exerciseId so the row order stays stable whatever order the map holds its
            // values in.
            val targetList = targets.values.sortedBy { it.exerciseId }
            items(count = targetList.size, key = { "t-${targetList[it].exerciseId}" }) { idx ->
                TargetItem(targetList[idx], scope, store)
            }
        }
        // Declared after OrbePage inside the Box so it draws above the list. The toast state lives
        // here rather than in the list so this overlay can show it.
        OrbeToast(toast = toast, onDismiss = { toast = null })
    }
}
