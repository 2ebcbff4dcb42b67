/*
 * An exercise picker with search, muscle filter and multiple selection, plus a read-only exercise
 * sheet, both backed by container.exercises. In the picker, the query, the chosen muscle groups
 * and the selected ids are separate Compose states. A change to the query, the groups or the
 * created id restarts the search after a short pause and keeps at most 80 results. An exercise
 * created elsewhere arrives through createdCustom, is added to the selection, and
 * onCreatedCustomConsumed is then called. The detail screen loads one exercise by id and uses a
 * flag to tell "still loading" apart from "not found".
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.sport.SportCatalog
import com.braretix.coachsante.strength.LibraryExercise
import com.braretix.coachsante.strength.Muscles
import com.braretix.coachsante.ui.components.MuscleGroup
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbePrimaryButton
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSectionHeader
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/**
 * Bibliothèque d'exercices : recherche, filtre par muscle, sélection multiple. [sport] part des
 * muscles de l'activité ; un exercice créé ([createdCustom]) est coché dès le retour.
 */
@Composable
fun ExercisePickerScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onPick: (List<String>) -> Unit,
    onShowDetail: (String) -> Unit,
    onCreateCustom: () -> Unit,
    createdCustom: StateFlow<String?>,
    onCreatedCustomConsumed: () -> Unit,
    sport: String? = null,
) {
    // Written only by SearchField; every keystroke re-keys the search below.
    val query = remember { mutableStateOf("") }
    // Seeded with the muscles SportCatalog lists for sport and rebuilt when sport changes; a null
    // or unknown sport starts with no group chosen.
    val groups = remember(sport) { mutableStateListOf<MuscleGroup>().apply { addAll(SportCatalog.of(sport)?.muscles.orEmpty()) } }
    // Ids in tap order, kept apart from results, so a selection survives any change of query or
    // filter; onPick receives them in this order.
    val selected = remember { mutableStateListOf<String>() }
    val created by createdCustom.collectAsState()
    // The membership check avoids a duplicate if the same id is emitted twice. Once the caller
    // resets the flow to null, the effect reruns and does nothing.
    LaunchedEffect(created) {
        created?.let { if (it !in selected) selected.add(it); onCreatedCustomConsumed() }
    }
    // groups.toList() turns the list contents into a key, so toggling a chip restarts the
    // producer. created is a key so a new exercise can appear in the results.
    val results by produceState(emptyList<LibraryExercise>(), query.value, groups.toList(), created) {
        // produceState cancels a running producer when its keys change, so fast typing searches
        // only after 80 ms without a new keystroke.
        delay(80)
        // At most 80 rows are shown, whatever the search returns.
        value = container.exercises.search(query.value, groups.toSet(), emptySet()).take(80)
    }
    OrbePage("Exercices", onBack) {
        item { SearchField(query.value) { query.value = it } }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Toggling a chip adds or removes the group, which re-keys the search.
                MuscleGroup.entries.forEach { g ->
                    OrbeChip(g.label, selected = g in groups, onClick = { if (g in groups) groups.remove(g) else groups.add(g) })
                }
            }
        }
        // Opens creation; the new id comes back through createdCustom.
        item { OrbeRow("Créer un exercice", icon = Lucide.plus, chevron = true, onClick = onCreateCustom) }
        // Also shown for the first 80 ms, because results start as an empty list.
        if (results.isEmpty()) item { Text("Aucun exercice ne correspond.", color = O.muted, fontSize = 14.sp) }
        // Keyed by exercise id, so a row keeps its identity as results reorder.
        results.forEach { e ->
            item(e.id) {
                // The subtitle lists primary muscle labels followed by equipment; tapping the row
                // toggles selection, while the info icon opens the sheet without toggling it.
                OrbeRow(
                    e.name,
                    subtitle = (e.primaryGroups.map { it.label } + container.exercises.equipmentOf(e)).joinToString(" · "),
                    icon = if (e.id in selected) Lucide.circleCheck else Lucide.dumbbell,
                    tint = if (e.id in selected) O.normal else null,
                    onClick = { if (e.id in selected) selected.remove(e.id) else selected.add(e.id) },
                    trailing = {
                        Icon(Lucide.info, "Détail de ${e.name}", Modifier.coachClickable { onShowDetail(e.id) }.padding(4.dp), tint = O.muted)
                    },
                    highlight = e.id in selected,
                )
            }
        }
        // Disabled with nothing selected. onPick receives a copy taken with toList, not the live
        // state list.
        item {
            OrbePrimaryButton(
                if (selected.isEmpty()) "Choisis des exercices" else "Ajouter (${selected.size})",
                onClick = { onPick(selected.toList()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = selected.isNotEmpty(),
            )
        }
    }
}

/**
 * Bare text field with its own hint.
 */
@Composable
private fun SearchField(value: String, onChange: (String) -> Unit) {
    OrbePlate(padding = 14.dp) {
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Rechercher un exercice" },
            singleLine = true,
            textStyle = TextStyle(color = O.text, fontSize = 16.sp),
            cursorBrush = SolidColor(O.text),
        )
        // The hint shows only while the query is empty.
        if (value.isEmpty()) Text("Rechercher (nom, muscle…)", color = O.muted, fontSize = 16.sp)
    }
}

/**
 * Fiche d'un exercice : muscles, matériel et consignes. Ouverte depuis une séance
 * ([fromSession], [exId]) comme depuis la bibliothèque.
 */
@Composable
fun ExerciseDetailScreen(
    container: AppContainer,
    id: String,
    onBack: () -> Unit,
    fromSession: String? = null,
    exId: String? = null,
) {
    // Reset to false for each new id, so a stale "not found" cannot show for the next exercise.
    val loaded = remember(id) { mutableStateOf(false) }
    // Sets value first, then loaded. Before loading, e is null and loaded is false, so the page is
    // blank; after loading, a null result shows the not-found message.
    val ex by produceState<LibraryExercise?>(null, id) { value = container.exercises.byId(id); loaded.value = true }
    val e = ex
    OrbePage(e?.name ?: "Exercice", onBack) {
        if (e == null) {
            if (loaded.value) item { Text("Exercice introuvable.", color = O.muted, fontSize = 14.sp) }
            return@OrbePage
        }
        item {
            OrbePlate {
                Text(Muscles.categoryFr(e.category), color = O.muted, fontSize = 13.sp)
                if (e.primaryGroups.isNotEmpty()) Text("Muscles : " + e.primaryGroups.joinToString { it.label }, color = O.text, fontSize = 15.sp)
                if (e.secondaryGroups.isNotEmpty()) Text("Aussi : " + e.secondaryGroups.joinToString { it.label }, color = O.muted, fontSize = 14.sp)
                Text("Matériel : " + container.exercises.equipmentOf(e).joinToString(), color = O.muted, fontSize = 14.sp)
                if (e.timed) Text("Se mesure en temps", color = O.muted, fontSize = 14.sp)
            }
        }
        // French steps when present, otherwise the English instructions.
        val steps = e.steps_fr.ifEmpty { e.instructions_en }
        if (steps.isNotEmpty()) {
            item { OrbeSectionHeader("Exécution") }
            item {
                OrbePlate {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        steps.forEachIndexed { i, s -> Text("${i + 1}. $s", color = O.text, fontSize = 14.sp) }
                    }
                }
            }
        }
        // Tips come only from the English list.
        if (e.tips_en.isNotEmpty()) {
            item { OrbeSectionHeader("Conseils") }
            item { OrbePlate { e.tips_en.forEach { Text("• $it", color = O.muted, fontSize = 14.sp) } } }
        }
    }
}
