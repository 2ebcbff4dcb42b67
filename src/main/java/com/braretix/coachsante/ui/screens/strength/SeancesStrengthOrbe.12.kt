package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.SessionExercise
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading value during composition makes the caller recompose when the history changes.
 */
private fun historyOf(history: State<List<WorkoutSession>>): List<WorkoutSession> {
    return history.value
}

private fun isAppleWatch(apple: State<Boolean>): Boolean {
    return apple.value
}

// Shown in the session plate while the watch data has not arrived yet.
@Composable
private fun ColumnScope.watchWaitPanel(
    scope: CoroutineScope,
    container: AppContainer,
    live: WorkoutSession,
    apple: State<Boolean>
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
      Icon(Lucide.Watch, null, tint = SO.Ember, modifier = Modifier.size(20.dp))
      Column(Modifier.weight(1f)) {
        Text("En attente des donn\u00e9es de la montre", style = OType.BodyStrong)
        // The wording depends on the apple flag, read from State so a change updates the text.
        Text(
          if (isAppleWatch(apple)) "Elles arrivent quand ta montre retrouve ton iPhone ou un Wi-Fi connu. Halyn les rattache alors \u00e0 ta s\u00e9ance (fr\u00e9quence cardiaque, calories)."
          else "Elles arrivent \u00e0 la prochaine synchro de ta montre avec Health Connect. Halyn les rattache alors \u00e0 ta s\u00e9ance (fr\u00e9quence cardiaque, calories).",
          style = OType.Small)
      }
    }
    OrbeGhostButton("J'\u00e9tais sans montre", { launchWatchSync(scope, container, live) },
      modifier = Modifier.fillMaxWidth(), height = 42.dp)
}

/**
 * Runs on the caller's scope, so cancelling that scope also cancels an unfinished sync.
 */
private fun launchWatchSync(scope: CoroutineScope, container: AppContainer, live: WorkoutSession): Unit {
    scope.launch { syncWatchSession(container, live) }
}

/**
 * Arguments are passed in the order exercise id, session id, exercise uid; a callback expecting
 * another order gets mismatched ids.
 */
private fun invokeExercise(f: (String, String, String) -> Unit, ex: SessionExercise, s: WorkoutSession): Unit {
    f(ex.exerciseId, s.id, ex.uid)
}

private fun launchBackSync(scope: CoroutineScope, container: AppContainer, s: WorkoutSession, onBack: () -> Unit): Unit {
    // onBack runs only after save returns, so leaving the screen waits for the session to be
    // stored; if save throws, the coroutine ends and onBack is never called.
    scope.launch {
      container.workoutRepository.save(s)
      onBack()
    }
}
