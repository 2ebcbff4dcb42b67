/*
 * Turns a photo of a blood test report into a BloodReading by sending a shrunk JPEG to the chat
 * model with a strict JSON schema. read() runs the whole pipeline on the IO dispatcher in a fixed
 * order: fetch the API key, re-encode the image, build the schema and the request, call the API,
 * record token usage, then parse the reply. parse() in the companion keeps only the listed markers
 * with positive values and checks the date, so it does not trust the model's reply as sent.
 * Missing keys, unreadable images and API or network failures come back as Outcome values, not
 * exceptions.
 */
package com.braretix.coachsante.bio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.ApiException
import com.braretix.coachsante.ai.ClaudeClient
import com.braretix.coachsante.ai.ModelUsage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Lit un compte-rendu d'analyses sanguines (photo) et en extrait les marqueurs
 * supportés, convertis dans l'unité canonique de [BloodMarker] (le modèle fait
 * la conversion depuis l'unité imprimée — c'est pour ça qu'on lui indique).
 * Sortie structurée ; `null` pour tout marqueur absent — jamais inventé.
 */
class BloodReader(private val c: AppContainer) {

    /**
     * Result of read(); NoKey is kept apart from Error so callers can tell a missing API key from
     * a failed reading.
     */
    sealed interface Outcome {
        data object NoKey : Outcome
        data class Ok(val reading: BloodReading) : Outcome
        data class Error(val message: String) : Outcome
    }

    /**
     * Nothing is encoded or sent without a stored key, and nothing is parsed unless the image
     * decodes and the call succeeds; each early return gives its own Outcome.
     */
    suspend fun read(bytes: ByteArray): Outcome = withContext(Dispatchers.IO) {
        val apiKey = c.apiKeys.get() ?: return@withContext Outcome.NoKey
        val jpeg = shrink(bytes) ?: return@withContext Outcome.Error("Image illisible.")
        val model = c.settings.current().models[ModelUsage.CHAT]!!

        // Every top-level field is required but may be null, so the reply always holds all four
        // keys and uses null where the report gives nothing.
        val schema = buildJsonObject {
            put("type", "object")
            put("additionalProperties", false)
            put("properties", buildJsonObject {
                put("date", buildJsonObject {
                    put("type", buildJsonArray { add(JsonPrimitive("string")); add(JsonPrimitive("null")) })
                    put("description", "Date du prélèvement, format AAAA-MM-JJ")
                })
                put("lab", buildJsonObject { put("type", buildJsonArray { add(JsonPrimitive("string")); add(JsonPrimitive("null")) }) })
                put("note", buildJsonObject {
                    put("type", buildJsonArray { add(JsonPrimitive("string")); add(JsonPrimitive("null")) })
                    put("description", "Remarque courte en français (valeur douteuse, unité inhabituelle), sinon null")
                })
                put("values", buildJsonObject {
                    put("type", JsonPrimitive("object"))
                    put("additionalProperties", false)
                    put("properties", buildJsonObject {
                        // One nullable number per BloodMarker entry, whose description names the
                        // target unit, so the model converts before it answers.
                        for (m in BloodMarker.entries) {
                            put(m.key, buildJsonObject {
                                put("type", buildJsonArray { add(JsonPrimitive("number")); add(JsonPrimitive("null")) })
                                put("description", "${m.label} en ${m.unit}")
                            })
                        }
                    })
                    // All markers are required and additionalProperties is false, so the values
                    // object has exactly the known keys, each a number or null.
                    put("required", buildJsonArray { BloodMarker.entries.forEach { add(JsonPrimitive(it.key)) } })
                })
            })
            put("required", buildJsonArray { add(JsonPrimitive("date")); add(JsonPrimitive("lab")); add(JsonPrimitive("note")); add(JsonPrimitive("values")) })
        }

        // The marker list is repeated in the text as lines of the form "- key : label (unit)",
        // built from the same entries as the schema.
        val prompt = "Voici la photo d'un compte-rendu d'analyses sanguines. Relève uniquement ces marqueurs, convertis dans l'unité indiquée (ex. glycémie en g/L × 5,551 → mmol/L ; créatinine en mg/L × 8,84 → µmol/L ; albumine en g/dL × 10 → g/L ; CRP en mg/dL × 10 → mg/L ; leucocytes en /mm³ ÷ 1000 → G/L). Les lymphocytes doivent être en pourcentage des leucocytes (pas en valeur absolue). Mets null pour tout marqueur absent ou illisible : n'invente jamais une valeur.\n" +
            BloodMarker.entries.joinToString("\n") { "- ${it.key} : ${it.label} (${it.unit})" }

        // baseBody returns the request body and the beta flags as a pair, and both are passed to
        // create().
        val (body, betas) = ClaudeClient.baseBody(
            model = model, maxTokens = 2000, effort = "low",
            system = ClaudeClient.cachedSystem("Tu lis des comptes-rendus de laboratoire pour l'app Halyn. Tu réponds uniquement selon le schéma JSON."),
            messages = buildJsonArray {
                add(buildJsonObject {
                    put("role", "user")
                    put("content", buildJsonArray {
                        add(buildJsonObject {
                            put("type", "image")
                            put("source", buildJsonObject {
                                put("type", "base64"); put("media_type", "image/jpeg")
                                put("data", Base64.encodeToString(jpeg, Base64.NO_WRAP))
                            })
                        })
                        add(buildJsonObject { put("type", "text"); put("text", prompt) })
                    })
                })
            },
            extra = mapOf("output_config" to buildJsonObject {
                put("effort", "low")
                // Asks the API for output that follows the schema above.
                put("format", buildJsonObject { put("type", "json_schema"); put("schema", schema) })
            })
        )

        // A 401 means the key was refused; any other HTTP code is shown in the message, and an
        // IOException is reported as no connection.
        val message = try {
            c.claude.create(apiKey, body, betas)
        } catch (e: ApiException) {
            return@withContext Outcome.Error(if (e.code == 401) "Clé API refusée." else "Lecture impossible (HTTP ${e.code}).")
        } catch (e: IOException) {
            return@withContext Outcome.Error("Pas de connexion.")
        }
        // Usage is recorded right after a successful call and before parsing, so a reply that
        // cannot be parsed is still counted.
        c.space.usage.record("blood", model, message.usage)

        // Text that is not valid JSON, or JSON that is not an object, gives an Error instead of an
        // exception.
        val obj = runCatching { Json.parseToJsonElement(message.text).jsonObject }.getOrNull()
            ?: return@withContext Outcome.Error("Réponse illisible.")
        Outcome.Ok(parse(obj))
    }

    /**
     * Returns null only if the full decode fails. A first pass reads only the bounds, then the
     * sample size doubles until the longest side over it is at most 3000. For example, 5000 px:
     * 5000/1 > 3000, 5000/2 = 2500, so sample = 2. Then the bitmap is scaled to a longest side of
     * 2000: scale 2000/2500 = 0.8.
     */
    private fun shrink(bytes: ByteArray): ByteArray? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        while (maxOf(opts.outWidth, opts.outHeight) / sample > 3000) sample *= 2
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val scale = 2000f / maxOf(bmp.width, bmp.height)
        // Images whose longest side is already at most 2000 are kept as they are, never enlarged.
        val resized = if (scale < 1f)
            Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
        else bmp
        val out = ByteArrayOutputStream()
        // JPEG at quality 88, which matches the image/jpeg media type declared in the request.
        resized.compress(Bitmap.CompressFormat.JPEG, 88, out)
        return out.toByteArray()
    }

    companion object {
        /** Ne garde que les marqueurs connus, > 0. */
        fun parse(o: JsonObject): BloodReading {
            // With no "values" object the map is empty; null, non-numeric, zero or negative values
            // are dropped, and keys outside BloodMarker are ignored because only its entries are
            // looked up.
            val values = o["values"]?.jsonObject
            val map = BloodMarker.entries.mapNotNull { m ->
                val v = values?.get(m.key)?.jsonPrimitive?.doubleOrNull
                if (v != null && v > 0) m.key to v else null
            }.toMap()
            // The date is kept only when LocalDate.parse accepts it as ISO yyyy-MM-dd; otherwise
            // it becomes null.
            return BloodReading(
                date = parseStr(o, "date")?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess },
                lab = parseStr(o, "lab"),
                note = parseStr(o, "note"),
                values = map
            )
        }

        /**
         * Returns the text only for JSON strings that are not blank; numbers, JSON null and
         * missing keys give null.
         */
        private fun parseStr(o: JsonObject, k: String) =
            o[k]?.jsonPrimitive?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
    }
}
