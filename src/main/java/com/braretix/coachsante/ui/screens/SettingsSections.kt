/*
 * Gathers the current days from the health state plus the database's points, journal entries and
 * strength sessions into one JSON object, writes it to a URI on the IO dispatcher, then switches
 * to the main thread for a toast.
 */
package com.braretix.coachsante.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.Composable
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.util.Fmt
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Exporte les jours, points, journal et séances de force en JSON vers l'URI choisi,
 * puis affiche un toast sur le thread principal.
 */
internal suspend fun exportTo(context: Context, c: AppContainer, uri: Uri) = withContext(Dispatchers.IO) {
    // With encodeDefaults off, day fields still at their default values are left out of "jours".
    val json = Json { encodeDefaults = false }
    val state = c.health.state.value
    val db = c.db
    val root = buildJsonObject {
        put("app", "Halyn")
        put("exporte_le", Fmt.dateTime(Instant.now()))
        put("jours", json.encodeToJsonElement(kotlinx.serialization.builtins.ListSerializer(DayMetrics.serializer()), state.days))
        put("points", JsonArray(db.points().latest(1000).map { p ->
            buildJsonObject {
                put("date", p.day)
                put("type", p.kind)
                put("titre", p.title)
                put("resume", p.summary)
            }
        }))
        put("journal", JsonArray(db.journal().entries("2000-01-01").map { j ->
            buildJsonObject {
                put("date", j.date)
                put("entree", j.defId)
                put("valeur", JsonPrimitive(j.value))
            }
        }))
        // Each session's json string is stored as a quoted, escaped string, not parsed into a
        // nested object.
        put("seances_force", JsonArray(db.strength().sessions().map { s -> JsonPrimitive(s.json) }))
    }
    // Kotlin's toByteArray writes UTF-8, and use closes the stream; if openOutputStream returns
    // null, nothing is written but the toast still shows.
    context.contentResolver.openOutputStream(uri)?.use { it.write(root.toString().toByteArray()) }
    // Toasts must be shown from the main thread, hence the switch out of IO.
    withContext(Dispatchers.Main) { Toast.makeText(context, "Export terminé", Toast.LENGTH_SHORT).show() }
}

// Redirige vers l'écran « À propos » Orbe.
@Composable
fun AboutScreen(onBack: () -> Unit) = OrbeAboutScreen(onBack = onBack)
