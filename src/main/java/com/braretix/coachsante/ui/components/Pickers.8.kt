package com.braretix.coachsante.ui.components

import android.media.Ringtone
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sélecteur de sonnerie à partir des sonneries du téléphone
 * (`ALARM` puis `RINGTONE`), dédupliquées par URI. `current` est l'URI de la
 * sonnerie déjà choisie. Un tap joue l'aperçu ; la validation retourne l'URI.
 */
@Composable
fun RingtoneListSheet(
    current: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val tones by produceState<List<AlarmTone>?>(null) {
        // The list stays null until the IO load finishes, which shows the loading row.
        value = withContext(Dispatchers.IO) { loadTones(context) }
    }
    var selected by remember { mutableStateOf(current) }
    // Une seule sonnerie joue à la fois : on réutilise ce handle pour bien
    // arrêter la précédente avant d'en lancer une autre (évite l'enchevêtrement).
    val playing = remember { mutableStateOf<Ringtone?>(null) }
    // Coupe l'aperçu quand la feuille quitte la composition.
    DisposableEffect(Unit) { onDispose { playing.value?.stop() } }

    // Si la sonnerie actuelle ne fait pas partie de la liste, on l'ajoute
    // explicitement pour qu'elle reste visible.
    val extra = remember(tones) {
        // The current sound is added only once the list has loaded and it is missing from it; this
        // avoids showing it twice.
        if (tones == null || current == null || tones!!.any { sameTone(it.uri, current) }) null
        else {
            val title = runCatching {
                android.media.RingtoneManager
                    .getRingtone(context, android.net.Uri.parse(current))
                    ?.getTitle(context)
            }.getOrNull()
            AlarmTone(title ?: "Sonnerie actuelle", current)
        }
    }

    fun preview(uri: String?) {
        playing.value?.stop()
        // A null URI previews the phone's default alarm; if that is also null, nothing plays and
        // the handle becomes null.
        val target = uri?.let { android.net.Uri.parse(it) }
            ?: android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_ALARM
            )
        playing.value = target?.let {
            // A URI that cannot be opened or played is ignored instead of crashing the sheet.
            runCatching {
                android.media.RingtoneManager.getRingtone(context, it)
            }.getOrNull()?.apply {
                // Alarm usage is set before play() so the preview follows the alarm volume.
                audioAttributes = android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                runCatching { play() }
            }
        }
    }

    PickerSheet(title = "Sonnerie", onDismiss = { playing.value?.stop(); onDismiss() }) {
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            item {
                SelectableRow(
                    label = "Sonnerie par défaut du téléphone",
                    selected = selected == null,
                    onSelect = { selected = null; preview(null) },
                )
            }
            if (extra != null) {
                item {
                    SelectableRow(
                        label = "${extra.title} (actuelle)",
                        selected = sameTone(selected, extra.uri),
                        onSelect = { selected = extra.uri; preview(extra.uri) },
                    )
                }
            }
            if (tones == null) {
                item {
                    Text(
                        "Chargement des sonneries…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            } else {
                // Keys are URIs, unique because loadTones drops duplicates.
                items(tones!!.size, key = { i -> tones!![i].uri }) { i ->
                    val tone = tones!![i]
                    SelectableRow(
                        label = tone.title,
                        selected = sameTone(selected, tone.uri),
                        onSelect = { selected = tone.uri; preview(tone.uri) },
                    )
                }
            }
        }
        SheetActions(onCancel = { playing.value?.stop(); onDismiss() }, onConfirm = {
            // null = sonnerie par défaut.
            playing.value?.stop()
            onPick(selected ?: "")
        })
    }
}

/** Charge les sonneries ALARM puis RINGTONE, sans doublon d'URI. */
private fun loadTones(context: android.content.Context): List<AlarmTone> {
    val manager = android.media.RingtoneManager(context)
    val out = mutableListOf<AlarmTone>()
    listOf(
        android.media.RingtoneManager.TYPE_ALARM,
        android.media.RingtoneManager.TYPE_RINGTONE,
    ).forEach { type ->
        manager.setType(type)
        // setType must run before reading the cursor, because the cursor follows the current type.
        val cursor = manager.cursor
        while (cursor.moveToNext()) {
            val pos = cursor.position
            val uri = manager.getRingtoneUri(pos).toString()
            // Le titre mentionne le type de sonnerie.
            val kind = if (type == android.media.RingtoneManager.TYPE_ALARM) "Alarme" else "Sonnerie"
            val title = "$kind · " + manager.getRingtone(pos).getTitle(context)
            // Alarms are read first, so a URI listed under both types keeps its "Alarme" entry.
            // This dedupe also keeps the LazyColumn keys below unique, which duplicate keys would
            // break.
            if (out.none { it.uri == uri }) out += AlarmTone(title, uri)
        }
    }
    // Ordre alphabétique sur le nom, sans le préfixe de type.
    return out.sortedBy { it.title.lowercase().substringAfter(" · ") }
}
