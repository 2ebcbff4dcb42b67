package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeSheet

// Help sheet explaining the recovery states of a muscle.
@Composable
private fun OrbeFreshnessHelpSheet(onDismiss: () -> Unit) {
    OrbeSheet(onDismiss, "La fraîcheur musculaire") {
        Text("Juste après une séance, un muscle baisse selon ses séries et ta charge par rapport à d'habitude (10 séries de pecs : vers 45 %). Un muscle secondaire compte pour un tiers, et le triceps se fatigue un peu sur les exercices de pecs (le biceps sur ceux de dos). Les épaules, avec leurs trois faisceaux, demandent plus de séries. Remontée à 100 % en 36 à 72 h ; plusieurs séances s'additionnent.", style = OType.body.copy(color = O.muted, fontSize = 14.sp, lineHeight = 20.sp))
        RecoveryCurve()
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(top = 4.dp)) {
            // The three bands cover 0 to 100 % with no gap or overlap: under 40, 40 to 74, 75 to
            // 100. Keep their edges contiguous if one changes.
            HelpLine("Récupéré(e)", "75 à 100 %", O.normal, "Le muscle est prêt : tu peux le retravailler normalement.") { MGlyph(Modifier.size(14.dp)) }
            HelpLine("Fatigue", "40 à 74 %", O.warn, "Encore en récupération : une séance légère passe, évite le très lourd.") { MGlyph(Modifier.size(14.dp)) }
            HelpLine("Épuisé(e)", "moins de 40 %", O.alert, "Travaillé il y a peu : laisse-lui encore du temps avant de le recharger.") { MGlyph(Modifier.size(14.dp)) }
            // This row passes no range because calibration is not a percentage band. Its grey
            // comes from calGrey rather than an O state colour.
            HelpLine("Étalonnage", null, calGrey, "Halyn n'a pas encore assez d'historique sur ce muscle (moins de 3 séances en 28 jours) pour juger finement sa récupération. Il reste neutre sur le schéma ; s'il est fatigué, c'est la fatigue qui s'affiche.") { MGlyph(Modifier.size(14.dp)) }
        }
        // Uses the same onDismiss as the sheet itself, so the button and a dismiss gesture close
        // it the same way.
        OrbeButton("J'ai compris", onDismiss, Modifier.fillMaxWidth().padding(top = 8.dp), primary = true, height = 54.dp)
    }
}
