package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.KeyTestResult
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.launch

/** Clé API d'Halyn : saisie, test et suppression par [saveApiKey], [testApiKey] et [deleteApiKey]. */
@Composable
internal fun ApiKeyGroup(container: AppContainer) {
    val scope = rememberCoroutineScope()
    val hasKey by container.apiKeys.hasKey.collectAsStateWithLifecycle(false)
    val result = remember { mutableStateOf<KeyTestResult?>(null) }
    val editing = remember { mutableStateOf(false) }
    // Relu aussi quand la saisie se ferme : une clé remplacée garde hasKey mais change d'aperçu.
    val preview by produceState<String?>(null, hasKey, editing.value) { value = container.apiKeys.preview() }
    val testing = remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        RgGroup { RgRow("Clé API", icon = Lucide.Lock, value = preview ?: "Aucune", onClick = { editing.value = !editing.value }) }
        if (editing.value || !hasKey) {
            RgField(draft, { draft = it }, "Clé API (sk-ant-…)")
            OrbeButton("Enregistrer", {
                // An empty entry is refused by the repository: it reads as an empty key.
                scope.launch { runCatching { saveApiKey(container, draft, result, editing); draft = "" }.onFailure { result.value = KeyTestResult.NoKey } }
            }, Modifier.fillMaxWidth())
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OrbeGhostButton("Tester", { testing.value = true; scope.launch { testApiKey(container, result, testing) } }, Modifier.weight(1f), enabled = !testing.value)
            OrbeGhostButton("Supprimer", { scope.launch { deleteApiKey(container, result) } }, Modifier.weight(1f), enabled = hasKey)
        }
        result.value?.let { RgNote(keyTestLabel(it)) }
    }
}

/** Le résultat d'un test de clé, en une ligne. */
private fun keyTestLabel(r: KeyTestResult): String = when (r) {
    is KeyTestResult.Ok -> "Clé valide · ${r.model} · ${r.latencyMs} ms"
    KeyTestResult.NoKey -> "Clé vide"
    KeyTestResult.InvalidKey -> "Clé invalide : refusée par l'API."
    is KeyTestResult.RateLimited -> "Limite de débit atteinte" + (r.retryAfterSeconds?.let { ", réessaie dans $it s." } ?: ".")
    KeyTestResult.Overloaded -> "L'API est surchargée, réessaie plus tard."
    is KeyTestResult.HttpError -> "Erreur HTTP ${r.code}" + (r.message?.let { " : $it" } ?: ".")
    is KeyTestResult.NetworkError -> "Réseau : ${r.message}"
}
