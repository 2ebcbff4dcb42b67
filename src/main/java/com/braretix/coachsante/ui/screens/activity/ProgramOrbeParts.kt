package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import com.braretix.coachsante.strength.ProgramPlan
import com.braretix.coachsante.strength.ProgramSchedule
import com.braretix.coachsante.strength.RotationPeriod
import com.braretix.coachsante.strength.SportProgram
import com.braretix.coachsante.ui.orbe.OrbePlate
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.scoring.WorkoutCategory
import com.braretix.coachsante.strength.Programs
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.RoutineKind
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.workoutIcon

// Pieces of the program screen (ProgramOrbe.kt) that the tree did not hold.

/** Clé de discipline d'une séance : le sport posé sur la séance, sinon STRENGTH ou CARDIO selon son type. */
internal fun routineSportKey(r: Routine): String =
    r.sport ?: if (r.kind == RoutineKind.STRENGTH) "STRENGTH" else "CARDIO"

/** Icône d'une clé de discipline : la force, sinon d'après le libellé du sport. */
internal fun sportKeyIcon(key: String): ImageVector =
    workoutIcon(if (key == "STRENGTH") WorkoutCategory.STRENGTH else WorkoutCategory.CARDIO, Programs.sportName(key))

/** Teinte d'une clé de discipline : la force en effort, les autres sports en énergie. */
internal fun sportKeyTint(key: String): Color = if (key == "STRENGTH") O.effortSoft else O.energy

/** Style des surtitres en capitales (libellés de bouton, petits badges). */
internal val badge: TextStyle get() = OType.micro.copy(fontWeight = FontWeight.SemiBold)

/** Surtitre : le texte en capitales dans le style donné. */
@Composable
internal fun Ovr(text: String, style: TextStyle = badge, modifier: Modifier = Modifier) {
    Text(text.uppercase(), modifier.padding(vertical = 2.dp), style = style)
}

/** Choix d'une feuille : titre, explication dessous, chevron ; le toucher lance [onClick]. */
@Composable
internal fun Choice(title: String, subtitle: String, onClick: () -> Unit) {
    OrbeRow(title, subtitle = subtitle, onClick = onClick, chevron = true)
}

/**
 * Calendrier du plan : les quatre prochaines périodes (semaines ou mois) et le programme de
 * chacune. En alternance (au moins deux programmes dans [order]), la rotation ancrée sur la
 * période en cours ; sinon tous les programmes de [live] à la fois. [embedded] le pose sans
 * plaque, dans une feuille.
 */
@Composable
internal fun PlanCalendar(
    live: List<SportProgram>,
    alternate: Boolean,
    order: List<String>,
    period: RotationPeriod,
    every: Int,
    embedded: Boolean = false,
) {
    val today = LocalDate.now()
    val start = if (period == RotationPeriod.WEEK) today.with(DayOfWeek.MONDAY) else today.withDayOfMonth(1)
    val plan = ProgramPlan(rotation = order.toList(), period = period, every = every, anchor = start.toString())
    val fmt = DateTimeFormatter.ofPattern(if (period == RotationPeriod.WEEK) "d MMM" else "MMMM yyyy", Locale.FRENCH)
    val rows = @Composable {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (i in 0 until 4) {
                val from = if (period == RotationPeriod.WEEK) start.plusWeeks(i.toLong()) else start.plusMonths(i.toLong())
                val names = if (alternate && order.size >= 2)
                    listOfNotNull(ProgramSchedule.rotationAt(plan, plan.rotation, from)?.let { id -> live.firstOrNull { it.id == id }?.name ?: id })
                else live.map { it.name }
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(if (i == 0) O.w(0x14FFFFFF) else O.w(0x08FFFFFF))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        (if (period == RotationPeriod.WEEK) "Sem. du " else "") + fmt.format(from),
                        Modifier.width(110.dp),
                        style = OType.small.copy(color = if (i == 0) O.text else O.text2, fontWeight = if (i == 0) FontWeight.SemiBold else FontWeight.Normal),
                    )
                    Text(
                        names.joinToString(" · ").ifBlank { "Aucun programme" },
                        Modifier.weight(1f),
                        style = OType.small.copy(color = if (names.isEmpty()) O.text3 else O.text),
                    )
                }
            }
        }
    }
    if (embedded) rows() else OrbePlate { rows() }
}
