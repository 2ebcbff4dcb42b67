/*
 * Shows, for one lifestyle factor key, either a note that its Journal entries are already followed
 * or a row of tappable pills that fill in the missing base data. The Journal definitions are
 * observed as Compose state, so the screen updates when they change. If any non-hidden definition
 * matches the key's library ids, the composable shows a confirmation text and stops. Otherwise it
 * builds label and callback pairs for the key, and each callback launches a coroutine that writes
 * to the Journal or the profile settings, or opens the screen time access settings. lifestyleEmpty
 * and LIFESTYLE_INPUT give placeholder text and the set of factor keys.
 */
package com.braretix.coachsante.ui.screens.biology

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.journal.JournalLibrary
import com.braretix.coachsante.journal.JournalRepository
import com.braretix.coachsante.journal.LibraryItem
import com.braretix.coachsante.screen.ScreenTime
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Actions propres au pilier Comportements : remplir la donnée de base.
 *
 *  Deux façons selon la donnée :
 *   • on la DÉCLARE directement (« Je ne bois pas », relation…) ;
 *   • on la MET dans le Journal, exploitée au prochain calcul (lundi)
 *     sur les 30 derniers jours.
 *  L'état est déduit du Journal lui-même : ce qui y est déjà suivi
 *  n'est plus proposé. */
@Composable
fun LifestyleActions(container: AppContainer, key: String) {
    // rememberCoroutineScope is bound to this composition, so writes launched from a pill are
    // cancelled if the composable leaves the screen.
    val scope = rememberCoroutineScope(); val ctx = LocalContext.current
    val journal = container.space.journal
    val defs by remember(container.space) { journal.observeDefs() }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // Only visible definitions count, so hiding an entry brings its pill back; for example, with
    // lib_sauna hidden and lib_veggies shown, activeKeys is {lib_veggies}.
    val activeKeys = defs.filterNot { it.hidden }.map { it.id }.toSet()

    // État déduit du Journal : ce qui y est déjà suivi se voit, il ne se
    // propose plus.
    val tracked = when (key) {
        "tobacco" -> listOf("lib_tobacco").filter { it in activeKeys }
        "social" -> listOf("lib_social").filter { it in activeKeys }
        "diet" -> listOf("lib_veggies", "lib_processed").filter { it in activeKeys }
        "sauna" -> listOf("lib_sauna").filter { it in activeKeys }
        "daylight" -> listOf("lib_morning_sun").filter { it in activeKeys }
        else -> emptyList()
    }
    // One tracked entry is enough to hide every pill for the key; for "diet" with only lib_veggies
    // active, the note names that entry alone and the pill that adds both entries is not shown.
    if (tracked.isNotEmpty()) {
        // Labels follow the order of defs, not of tracked, and are joined with " et "; two entries
        // give a size above 1 and so the plural "sont".
        val labels = defs.filter { it.id in tracked }
            .joinToString(" et ") { "« ${it.label} »" }
        Text(
            "✓ $labels ${if (tracked.size > 1) "sont" else "est"} dans ton Journal " +
                ": réponds Oui ou Non chaque jour. Pris en compte au prochain calcul " +
                "(chaque lundi, sur les 30 derniers jours).",
            style = TextStyle(color = O.normal, fontSize = 12.sp, lineHeight = 16.sp),
            modifier = Modifier.padding(top = 6.dp),
        )
        // Returning here ends this composition pass, so no pills are built or drawn while
        // something is already tracked.
        return
    }

    // Entrée de la bibliothèque du Journal portant cette clé, toutes catégories confondues.
    fun lib(k: String): LibraryItem? =
        JournalLibrary.CATEGORIES.flatMap { it.second }.firstOrNull { it.key == k }

    // Ajoute au Journal les entrées de la bibliothèque trouvées, puis le confirme.
    fun add(scope: CoroutineScope, context: Context, journal: JournalRepository, vararg keys: String): Job =
        scope.launch {
            // Keys with no match in any library category are skipped without error, and the toast
            // still appears even when nothing was added.
            for (k in keys) {
                val item = lib(k) ?: continue
                journal.addFromLibrary(item)
            }
            // The toast comes after the loop in the same coroutine, so it appears only once all
            // matching entries have been added.
            Toast.makeText(context, "Ajouté à ton Journal", Toast.LENGTH_SHORT).show()
        }

    // Each pair is a pill label and its click handler; a key with no branch, such as "stress",
    // gets an empty list and no pills.
    val actions: List<Pair<String, () -> Unit>> = when (key) {
        "alcohol" -> listOf(
            "Je ne bois pas" to {
                // Unlike add, this shows no toast, so the only feedback is whatever the Journal
                // shows once the flag is stored.
                scope.launch { journal.setAlwaysNo("alcohol", true) }
            },
        )
        "tobacco" -> listOf(
            // Tabac et vape passent tous deux en « toujours Non ».
            "Je ne fume pas" to {
                // Both flags are written in one coroutine, tobacco first and then vape, so one tap
                // covers both.
                scope.launch {
                    journal.setAlwaysNo("lib_tobacco", true)
                    journal.setAlwaysNo("lib_vape", true)
                }
            },
            "Je fume : suivre dans le Journal" to { add(scope, ctx, journal, "tobacco") },
        )
        "social" -> listOf(
            "Suivre « Temps avec des proches »" to { add(scope, ctx, journal, "social") },
        )
        "relationship" -> listOf(
            "celibataire" to "Célibataire", "rencontre" to "Quelqu'un en vue",
            "couple" to "En couple", "complique" to "C'est compliqué", "rupture" to "Rupture",
        ).map { (k, label) ->
            label to {
                // The profile is read once with first() and then written back as a copy, so only
                // relationship and relationshipSince change.
                scope.launch {
                    val p = container.settings.settings.first().profile
                    // An existing relationshipSince is kept when the status changes, so switching
                    // from "couple" to "rupture" keeps the earlier date; only a null gets today's
                    // ISO date, such as 2024-05-01.
                    container.settings.setProfile(
                        p.copy(
                            relationship = k,
                            relationshipSince = p.relationshipSince ?: LocalDate.now().toString(),
                        ),
                    )
                }
            }
        }
        "diet" -> listOf(
            "Suivre légumes et ultra-transformés" to {
                // Both keys are added in one coroutine, so the user sees a single toast.
                add(scope, ctx, journal, "veggies", "processed")
            },
        )
        "sauna" -> listOf(
            "Suivre « Sauna »" to { add(scope, ctx, journal, "sauna") },
        )
        "daylight" -> listOf(
            "Suivre « Lumière du jour le matin »" to {
                // The pill label says "Lumière du jour le matin", while the already-tracked check
                // above uses the id lib_morning_sun.
                add(scope, ctx, journal, "morning_sun")
            },
        )
        "screen", "night_screen" -> if (ScreenTime.hasAccess(ctx)) emptyList() else listOf(
            "Autoriser le temps d'écran (pas encore accordé)" to { ScreenTime.openAccessSettings(ctx) },
        )
        else -> emptyList()
    }
    // Leaving out the FlowRow avoids drawing an empty row that would still take up the 8 dp top
    // padding.
    if (actions.isEmpty()) return
    // FlowRow wraps pills onto new lines, with 8 dp between them both across and down.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // RoundedCornerShape(50) means 50 percent, so the pill ends are fully round; clip and
        // border use the same shape so they line up.
        actions.forEach { (label, fn) ->
            Text(
                label,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(O.w(0x14FFFFFF))
                    .border(1.dp, O.w(0x24FFFFFF), RoundedCornerShape(50))
                    .coachClickable(onClick = fn)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                style = TextStyle(color = O.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/** Texte affiché quand la donnée de base est vide : décrit ce qui manque. */
fun lifestyleEmpty(key: String): String = when (key) {
    "tobacco" -> "Pas encore renseigné"
    "alcohol" -> "Réponds « Alcool » dans le Journal"
    "screen" -> "Pas encore assez de jours mesurés"
    "social" -> "Pas encore suivi"
    "stress" -> "7 jours de mesure de la montre"
    "relationship" -> "Pas encore renseignée"
    "diet" -> "Pas encore suivie"
    "sauna" -> "Pas encore suivi"
    "night_screen" -> "Pas encore de nuit mesurée"
    "daylight" -> "Pas encore suivi"
    else -> "Aucune donnée"
}

/** Clés des facteurs de mode de vie. */
val LIFESTYLE_INPUT = setOf(
    "alcohol", "tobacco", "social", "diet", "relationship", "stress",
    "screen", "night_screen", "sauna", "daylight",
)
