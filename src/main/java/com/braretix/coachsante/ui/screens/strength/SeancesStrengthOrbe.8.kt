package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.ExerciseStat
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * French month abbreviations, day without a leading zero.
 */
private val oShortFmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)

@Composable
private fun ColumnScope.OrbeExerciseStatCardContent(exercise: ExerciseStat, container: AppContainer) {
    // Entête : tuile + nom + dernière valeur.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        OrbeExerciseTile(
            exerciseId = exercise.exerciseId,
            container = container,
            size = 48.dp, imgSize = 34.dp, radius = 14.dp
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(exercise.name, style = OType.bodyStrong.copy(fontSize = 16.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(
                "${exercise.sessions} fois · dernière ${oAgo(exercise.lastAt)}",
                style = OType.caption,
                modifier = Modifier.padding(top = 1.dp)
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Timed exercises fall back from the last to the best duration, then to 0 s. Untimed
            // ones without a last load show "PDC".
            val lastValue = if (exercise.timed) {
                "${exercise.lastSeconds ?: exercise.bestSeconds ?: 0} s"
            } else if (exercise.lastKg != null) {
                "${F.n1(exercise.lastKg).removeSuffix(",0")} kg"
            } else "PDC"
            Text(lastValue, style = OType.number.copy(fontSize = 18.sp))
            // A rep count only accompanies a load, never a duration.
            if (!exercise.timed && exercise.lastReps != null) {
                Text("× ${exercise.lastReps} réps", style = OType.micro.copy(color = O.text2))
            }
        }
    }

    // Bandeau de stats du screen-strength.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
        if (exercise.timed) {
            StatCellOrbe("Record", exercise.bestSeconds?.let { "$it s" } ?: "—", modifier = Modifier.weight(1f))
        } else {
            StatCellOrbe(
                "Record",
                exercise.bestKg?.let { "${F.n1(it).removeSuffix(",0")} kg" } ?: "—",
                modifier = Modifier.weight(1f)
            )
            StatCellOrbe(
                "1RM estimé",
                exercise.bestOneRm?.let { "${F.n0(it)} kg" } ?: "—",
                modifier = Modifier.weight(1f)
            )
        }
        StatCellOrbe("Séries", "${exercise.sets}", modifier = Modifier.weight(1f))
        StatCellOrbe(
            "Progrès",
            exercise.progressKg?.let { "${if (it >= 0) "+" else ""}${F.n1(it).removeSuffix(",0")} kg" } ?: "—",
            color = exercise.progressKg?.let { when { it > 0 -> O.normal; it < 0 -> O.warn; else -> null } },
            modifier = Modifier.weight(1f)
        )
    }

    // Only weighted exercises with some lifted volume get this footer; timed ones and zero volume
    // show nothing.
    if (!exercise.timed && exercise.volumeKg > 0) {
        // firstAt is epoch milliseconds, shown as a date in the device's time zone.
        val startFmt = Instant.ofEpochMilli(exercise.firstAt).atZone(ZoneId.systemDefault())
        Text(
            "${exercise.reps} répétitions · ${F.n0(exercise.volumeKg)} kg soulevés au total · depuis le ${oShortFmt.format(startFmt)}",
            style = OType.small.copy(color = O.text3),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
