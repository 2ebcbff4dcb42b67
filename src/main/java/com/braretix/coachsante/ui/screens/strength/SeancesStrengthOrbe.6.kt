package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.ExerciseStat
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

/** Contenu de la page « Mes exercices » : recherche, tri, puis la liste filtrée. */
private fun LazyListScope.exercisesItems(
    stats: List<ExerciseStat>,
    shown: List<ExerciseStat>,
    queryState: MutableState<String>,
    sortState: MutableState<OExSort>,
    container: AppContainer,
    openState: MutableState<Boolean>,
) {
    item(key = "search") {
        // 50 means 50 percent corners, which makes a pill at 48dp height. The same shape is used
        // for both clip and border so they line up.
        val search = RoundedCornerShape(50)
        Row(
            Modifier
                .bleed(4.dp)
                .padding(top = 6.dp)
                .fillMaxWidth()
                .height(48.dp)
                .clip(search)
                .background(O.surface(0x8018121E))
                .border(1.dp, O.w(0x24FFFFFF), search)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Lucide.search, null,
                Modifier.size(18.dp),
                tint = O.w(0x8CF3F2F7),
            )
            Box(Modifier.weight(1f)) {
                // Texte indicatif tant que la recherche est vide.
                if (queryState.value.isEmpty()) {
                    Text(
                        "Rechercher un exercice",
                        style = OType.body.copy(color = O.w(0x8CF3F2F7), fontSize = 16.sp),
                    )
                }
                BasicTextField(
                    value = queryState.value,
                    onValueChange = { queryState.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics {
                            // The placeholder is a separate Text, so the field carries its own
                            // description to stay labelled once text is entered.
                            contentDescription = "Rechercher un exercice"
                        },
                    textStyle = OType.body.copy(fontSize = 16.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(O.energy),
                )
            }
            // The clear button only shows while there is text. Emptying the query brings the
            // placeholder back.
            if (queryState.value.isNotEmpty()) {
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .coachClickable(onClick = { queryState.value = "" })
                        .semantics {
                            contentDescription = "Effacer la recherche"
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Lucide.x, null,
                        Modifier.size(16.dp),
                        tint = O.text3,
                    )
                }
            }
        }
    }

    item(key = "sort") {
        // Puces de tri, défilables horizontalement.
        Row(
            Modifier
                .bleed(4.dp)
                .padding(top = 2.dp, bottom = 4.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // There is one chip per enum entry, in declaration order. The radio role plus the
            // selected flag announce them as a single choice.
            OExSort.entries.forEach { sort ->
                val on = sortState.value == sort
                Box(
                    Modifier
                        .height(34.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (on) O.text else O.w(0x14FFFFFF))
                        .border(
                            1.dp,
                            if (on) Color.Transparent else O.w(0x24FFFFFF),
                            RoundedCornerShape(50),
                        )
                        .coachClickable(
                            role = Role.RadioButton,
                            onClick = { sortState.value = sort },
                        )
                        .semantics {
                            selected = on
                        }
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        sort.label,
                        style = OType.caption.copy(
                            color = if (on) O.bg else O.text,
                            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                        ),
                    )
                }
            }
        }
    }

    // This checks the full list, not the filtered one, so a search with no match shows only the
    // search and sort rows, with no message.
    if (stats.isEmpty()) {
        item(key = "empty") {
            Text(
                "Aucun exercice pour le moment — les séries met à jour la liste.",
                style = OType.body.copy(color = O.text2),
                modifier = Modifier.padding(18.dp),
            )
        }
    }

    // Clé stable : l'identifiant de l'exercice.
    items(shown, key = { it.exerciseId }) { s ->
        val recent = with(container) {
            // Keyed on the exercise id, so the recency text is computed once per id while the row
            // stays composed, not on every recomposition.
            remember(s.exerciseId) { s.exerciseId.formatter() }
        }
        // Every row only sets the open flag to true.
        OExerciseRow(s, recent, onClick = { openState.value = true })
        // A separator goes between rows but not after the last one. Calling last() is fine here
        // because this block only runs for an item of shown, so shown is never empty at this
        // point.
        if (s !== shown.last()) OLineBleed()
    }

}

/** Une ligne de la liste filtrée : initiales + nom + récence. */
@Composable
private fun OExerciseRow(s: ExerciseStat, recent: String, onClick: () -> Unit) {
    // Build up to two initials from the words of the name, splitting on spaces and hyphens. Empty
    // pieces from doubled separators are dropped. "Développé couché" gives "DC", "Pull-up" gives
    // "PU", and a blank name gives "", which leaves the circle empty.
    val init = s.name.trim().split(' ', '-', limit = 3)
        .filter { it.isNotEmpty() }
        .take(2)
        .joinToString("") { it.substring(0, 1) }
        .uppercase()
    ORow(
        Modifier.heightIn(min = 68.dp).padding(vertical = 8.dp),
        role = Role.Button,
        onClick = onClick,
        label = "Progression de ${s.name}",
    ) {
        Box(
            Modifier
                .clip(CircleShape)
                .size(46.dp)
                .background(O.w(0x24FFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            Text(init, style = OType.caption.copy(color = O.text2))
        }
        Column(Modifier.weight(1f)) {
            Text(s.name, style = OType.cardTitle, maxLines = 1)
            Text(
                recent,
                style = OType.bodyS.copy(color = O.text3),
            )
        }
        Icon(
            Lucide.arrowRight, null,
            Modifier.size(16.dp),
            tint = O.text2,
        )
    }
}
