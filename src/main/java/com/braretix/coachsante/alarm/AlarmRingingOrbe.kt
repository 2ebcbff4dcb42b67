package com.braretix.coachsante.alarm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.screens.RingingDawnScene
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** L'écran qui sonne : l'aube, l'heure, le salut, la durée de la nuit, Arrêter et Répéter. */
@Composable
fun AlarmRingingOrbe(
    now: LocalTime,
    firstName: String?,
    config: AlarmConfig?,
    night: NightState,
    onDismiss: () -> Unit,
    onSnooze: () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        RingingDawnScene(Modifier.fillMaxSize())
        Column(
            Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 64.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(now.format(DateTimeFormatter.ofPattern("HH:mm")), color = O.text, style = OType.hero.copy(fontSize = 72.sp))
                Text(firstName?.let { "Bonjour $firstName" } ?: "Bonjour", color = O.text, style = OType.sectionSmall)
                // Durée depuis l'endormissement estimé, sinon depuis le coucher.
                (night.onset ?: night.bedtime)?.let { from ->
                    val min = Duration.ofMillis(System.currentTimeMillis() - from).toMinutes()
                    if (min > 0) Text("Nuit de ${min / 60} h ${"%02d".format(min % 60)}", color = O.text2, style = OType.body)
                }
            }
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                OrbeButton("Arrêter", onDismiss, Modifier.fillMaxWidth(), height = 56.dp, gradient = O.effort)
                Spacer(Modifier.height(12.dp))
                OrbeGhostButton("Répéter · ${config?.snoozeMin ?: AlarmConfig().snoozeMin} min", onSnooze, Modifier.fillMaxWidth())
            }
        }
    }
}
