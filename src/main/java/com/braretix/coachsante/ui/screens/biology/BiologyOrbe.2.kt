package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.theme.Lucide
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Day without padding, then the full French month name, e.g. "3 mars".
 */
private val weekFmt = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)

@Composable
private fun Header(now: BioSnapshot, onShare: () -> Unit, nav: BiologyNav) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight lets the title column take the leftover width, so the buttons keep their natural
        // size at the right.
        Column(modifier = Modifier.weight(1f)) {
            // French month names come out lowercase ("mars"), so uppercase() runs on the formatted
            // text; maxLines keeps the kicker to one line.
            Text("SEMAINE DU ${weekFmt.format(now.monday).uppercase()}", style = OType.kicker, maxLines = 1)
            Text("Biologie", modifier = Modifier.padding(top = 2.dp), style = OType.display)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // 1. Partager — action première (hors menu).
            GlassButton(Lucide.share2, "Partager", onClick = onShare)
            // 2. Menu des réglages rares — bouton unique.
            OrbeMoreMenu(
                listOf(
                    "Ajouter un bilan sanguin" to { nav.bloodTest(null) },
                    "Niveau de confiance"      to nav.confidence,
                    "Profil (âge, sexe)"       to nav.settings,
                    "Revoir l'annonce de la semaine" to { BioReveal.requestReplay() },
                ),
                "Plus d'options : bilan sanguin, niveau de confiance, profil",
            )
        }
    }
}
