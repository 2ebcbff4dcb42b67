package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.SeeDoctor
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.theme.Lucide

/** "Je connais mes limites" plate: asks the user to see a doctor, with a stethoscope button opening Doctolib. */
@Composable
fun SeeDoctorPlate(container: AppContainer) {
    // Find the user's city once, best-effort (cached weather), so we can name it in the button —
    // "Trouver un médecin à <ville>". Falls back to the generic label if unknown.
    val city by produceState<String?>(null) {
        // Any exception while reading the cached weather becomes null, the same as an unknown
        // city. The label then falls back instead of the plate failing.
        value = runCatching { container.space.weather.cached()?.city }.getOrNull()
    }
    // Read here during composition because a CompositionLocal cannot be read inside the onClick
    // lambda.
    val uri = LocalUriHandler.current
    OrbePlate(tint = O.accent(0xFFFF7A9A), gap = 10.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OrbeBuddy(mood = BuddyMood.SICK_SLEEP, size = 46.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title the width left after the buddy and spacer, so long text
            // wraps instead of pushing the row wider.
            Text("Je connais mes limites", style = OType.section, modifier = Modifier.weight(1f))
        }
        Text(
            "Plusieurs nuits que ton corps ne revient pas à sa normale. Là, je connais mes limites : je ne suis " +
                "pas médecin. Prends rendez-vous avec un médecin près de chez toi.",
            style = OType.small.copy(color = O.text2),
        )
        // Name the detected city in the label; plain label if we don't know it yet.
        val label = if (city != null) "Trouver un médecin à $city" else "Trouver un médecin près de chez moi"
        // If opening the link throws, the tap does nothing instead of crashing. A null city is
        // passed through to doctolibUrl as is.
        OrbeButton(
            text = label, onClick = { runCatching { uri.openUri(SeeDoctor.doctolibUrl(city)) } },
            modifier = Modifier.fillMaxWidth(), icon = Lucide.stethoscope, ghost = true, height = 48.dp,
        )
        Text(
            "Ouvre Doctolib. Si c'est grave ou que ça s'aggrave vite : le 15 ou le 112.",
            style = OType.micro.copy(color = O.text3),
        )
    }
}
