/*
 * Shows a static, scrollable screen that explains in French what health data the app reads, what
 * is computed on the phone and what summaries leave it, then closes when its only button is
 * tapped. Before composing, it blocks to load the stored appearance setting into the shared Design
 * object, so the value is set before the themed content is first built.
 */
package com.braretix.coachsante

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.data.prefs.SettingsStore
import com.braretix.coachsante.ui.theme.CoachTheme
import com.braretix.coachsante.ui.theme.Design
import kotlinx.coroutines.runBlocking

class PermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // System bars are transparent and content draws behind them, which is why the column below
        // applies safe-drawing insets.
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT))
        // Lecture synchrone de la préférence d'apparence avant le setContent.
        Design.appearance = runBlocking { SettingsStore(this@PermissionsRationaleActivity).current().appearance }
        setContent {
            CoachTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Modifier order matters here: insets come first, which keeps the scroll area
                    // clear of bars and cutouts. The padding comes after verticalScroll, so it
                    // sits inside the scrolled content and the 24 dp margin scrolls with the text.
                    Column(
                        modifier = Modifier
                            .safeDrawingPadding()
                            .verticalScroll(rememberScrollState())
                            .padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("Halyn et tes données",
                            style = MaterialTheme.typography.headlineSmall)
                        // The paragraphs cover, in order, read-only access, on-device scoring with
                        // only aggregated summaries sent out, and then why background reads and
                        // history are requested.
                        Text(
                            "Halyn LIT tes données Health Connect (sommeil, fréquence cardiaque, " +
                            "VFC, activité, composition corporelle…) pour calculer des scores " +
                            "d'effort, de récupération et de sommeil. Elle n'écrit rien dans " +
                            "Health Connect."
                        )
                        Text(
                            "Les calculs se font sur le téléphone. Pour les analyses écrites " +
                            "(« points ») et le chat, seuls des résumés agrégés " +
                            "(scores, moyennes, durées, écarts à ta base) sont envoyés à l'API " +
                            "Claude (api.anthropic.com), avec ta propre clé. " +
                            "Aucune donnée brute, aucun identifiant, aucune autre destination."
                        )
                        Text(
                            "La lecture en arrière-plan sert à détecter la fin de ta nuit " +
                            "et de tes séances. L'historique (plus de 30 jours) sert à " +
                            "calculer tes valeurs de référence."
                        )
                        Text("Aucune sauvegarde cloud : tout reste sur ce téléphone.")
                        // finish() only closes this screen; the tap records nothing and sets no
                        // result.
                        Button(onClick = { finish() }) { Text("Compris") }
                    }
                }
            }
        }
    }
}
