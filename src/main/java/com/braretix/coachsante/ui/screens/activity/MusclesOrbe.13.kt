package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.strength.MuscleStats.LoadStatus
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeSheet

// Help sheet explaining the muscle load statuses; colours come from loadColors in ActivityDetail.kt.
@Composable
private fun OrbeLoadHelpSheet(onDismiss: () -> Unit) {
    OrbeSheet(onDismiss = onDismiss, title = "La charge musculaire") {
        // This intro defines the ratio that every band below is measured against.
        Text(
            "Pour chaque muscle : la charge de ses 7 derniers jours (sa part de chaque séance : volume × effort), comparée à sa moyenne par semaine sur 28 jours.",
            style = OType.body.copy(color = O.muted, fontSize = 14.sp, lineHeight = 20.sp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(top = 4.dp)) {
            // Listing order sets display order. Each band is the 7-day load as a percentage of the
            // 28-day weekly average. For example, 90 against an average of 100 gives 90 %, which
            // falls under OPTIMAL.
            listOf(
                LoadStatus.LOW to "Moins de 60 % de ton habitude : ce muscle est peu travaillé en ce moment.",
                LoadStatus.MAINTAIN to "60 à 80 % : tu entretiens sans progresser.",
                LoadStatus.OPTIMAL to "80 à 110 % : dans ton rythme habituel.",
                LoadStatus.PRODUCTIVE to "110 à 150 % : tu en fais plus que d'habitude, de quoi progresser.",
                LoadStatus.OVER to "Plus de 150 % : grosse hausse d'un coup, risque de fatigue accumulée.",
                LoadStatus.CALIBRATING to "Moins de 28 jours d'historique sur ce muscle : Halyn apprend encore ton habitude. Le chiffre affiché est sa charge des 7 derniers jours.",
            ).forEach { (status, text) ->
                val c = loadColors[status]!!
                // The range is null because each text already states its own percentage band.
                HelpLine(
                    title = status.label, range = null, text = text, color = c,
                    glyph = { Box(Modifier.padding(top = 5.dp).size(10.dp).clip(CircleShape).background(c)) },
                )
            }
        }
        // This does the same as dismissing the sheet; it has no separate confirm action.
        OrbeButton(
            "J'ai compris", onDismiss,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            primary = true,
            height = 54.dp,
        )
    }
}
