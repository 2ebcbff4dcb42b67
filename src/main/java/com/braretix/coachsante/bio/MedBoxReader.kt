/*
 * Turns a photo of a medicine or supplement box into a name, a per-unit dosage and an optional
 * note by asking the Claude messages API. read checks for an API key, shrinks the image to a JPEG,
 * builds a request whose answer is held to a JSON schema, sends it through the container's client,
 * records token usage, then hands the JSON reply to parse. API and I/O failures come back as
 * Outcome.Error messages instead of being thrown. parse is public and pure, so replies can be
 * checked without a network call.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Lecture d'une photo de boîte (ou de flacon, de plaquette) de médicament ou de
 * complément : on en relève le nom et le dosage imprimés.
 *
 * - la réponse est contrainte par un schéma JSON strict (`output_config`) ;
 * - on n'extrait que ce qui est IMPRIMÉ sur la boîte ;
 * - pas de clé API → on n'appelle personne et on renvoie [Outcome.NoKey].
 */
class MedBoxReader(private val c: AppContainer) {

    /**
     * Result of read: Ok carries the parsed reading, NoKey means no request was made, and Error
     * holds a French message ready to show.
     */
    sealed interface Outcome {
        data class Ok(val reading: MedBoxReading) : Outcome
        data object NoKey : Outcome
        data class Error(val message: String) : Outcome
    }

    /**
     * Runs on the IO dispatcher because decoding, compression and the network call all block.
     */
    suspend fun read(bytes: ByteArray): Outcome = withContext(Dispatchers.IO) {
        // Without a stored key, no image is decoded and nothing is sent.
        val key = c.apiKeys.get() ?: return@withContext Outcome.NoKey
        val jpeg = shrink(bytes) ?: return@withContext Outcome.Error("Image illisible.")
        // Reuses the model chosen for chat; the settings map must hold that entry or this line
        // throws.
        val model = c.settings.current().models[ModelUsage.CHAT]!!

        val schema = buildJsonObject {
            put("type", "object")
            // With additionalProperties false and all three keys required, the reply must contain
            // exactly name, dosage and note, each a string or null.
            put("additionalProperties", false)
            put("properties", buildJsonObject {
                put("name", nullableString(
                    "Nom commercial ou DCI tel qu'imprimé sur la boîte, sans le dosage ni la forme",
                ))
                put("dosage", nullableString(
                    "Dosage par unité tel qu'imprimé (ex. « 10 mg », « 500 mg/5 mL », « 1 mg »), sinon null",
                ))
                put("note", nullableString(
                    "Remarque courte en français si la photo est floue, partielle ou ambiguë, sinon null",
                ))
            })
            put("required", buildJsonArray {
                add("name"); add("dosage"); add("note")
            })
        }

        val text = "Voici la photo d'une boîte (ou d'un flacon, d'une plaquette) de médicament ou de " +
            "complément. Relève uniquement le nom et le dosage imprimés. N'invente rien : mets null " +
            "pour ce qui est absent ou illisible. Ne donne aucun conseil médical."

        val system = ClaudeClient.cachedSystem(
            "Tu lis des boîtes de médicaments pour l'app Halyn. Tu réponds uniquement selon le schéma JSON.",
        )
        val messages = buildJsonArray {
            add(buildJsonObject {
                put("role", "user")
                put("content", buildJsonArray {
                    add(
                        buildJsonObject {
                            put("type", "image")
                            put("source", buildJsonObject {
                                put("type", "base64")
                                put("media_type", "image/jpeg")
                                // NO_WRAP keeps the base64 free of line breaks inside the JSON
                                // string.
                                put("data", Base64.encodeToString(jpeg, Base64.NO_WRAP))
                            })
                        },
                    )
                    add(buildJsonObject {
                        put("type", "text"); put("text", text)
                    })
                })
            })
        }
        // The low effort and the json_schema format go to baseBody as the extra output_config
        // field.
        val outputConfig = buildJsonObject {
            put("effort", "low")
            put("format", buildJsonObject {
                put("type", "json_schema")
                put("schema", schema)
            })
        }

        val (body, betas) = ClaudeClient.baseBody(
            model, 600, "low", system, messages, mapOf("output_config" to outputConfig),
        )

        val msg = try {
            c.claude.create(key, body, betas)
        } catch (e: ApiException) {
            // A 401 means the key was rejected; any other status code is quoted in the message.
            return@withContext Outcome.Error(if (e.code == 401) "Clé API refusée." else "Lecture impossible (HTTP ${e.code}).")
        } catch (e: IOException) {
            return@withContext Outcome.Error("Pas de connexion.")
        }
        // Usage is recorded as soon as a reply arrives, so it is counted even when the text below
        // fails to parse.
        c.space.usage.record("medbox", model, msg.usage)

        // Invalid JSON or a top level that is not an object both end as a readable error instead
        // of a crash.
        val o = runCatching { Json.parseToJsonElement(msg.text).jsonObject }.getOrNull()
            ?: return@withContext Outcome.Error("Réponse illisible.")
        Outcome.Ok(parse(o))
    }

    /** Sous-échantillonne au décodage, réduit à 1600 px au plus, puis recompresse en JPEG 85. */
    private fun shrink(bytes: ByteArray): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val max = 1600
        var sample = 1
        // Halves the decode size until the long side is at most 3000 px; for example, 8000 px
        // gives 8000, then 4000, then stops at sample 4, about 2000 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 3000) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // If the bytes are not a decodable image, this returns null and read reports the
        // unreadable-image error.
        val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
        // Scale drops below 1 only when the long side exceeds 1600, so small images are never
        // enlarged; a 2000 px side gives 0.8 and becomes 1600.
        val scale = max.toFloat() / maxOf(raw.width, raw.height)
        val bmp = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                raw, (raw.width * scale).toInt(), (raw.height * scale).toInt(), true,
            )
        } else raw
        // Quality 85 applies to every image, including ones that were not rescaled.
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            .toByteArray()
    }

    companion object {
        /** Propriété de schéma : chaîne ou null, avec sa description. */
        private fun nullableString(description: String) = buildJsonObject {
            // The type array lets the model emit null instead of inventing text.
            put("type", buildJsonArray { add("string"); add("null") })
            put("description", description)
        }

        /**
         * Returns null for a missing key, a non-string value, blank text, or the word null in any
         * case, so a model that writes "null" as a string still yields no value.
         */
        private fun JsonObject.str(k: String): String? =
            this[k]?.jsonPrimitive?.takeIf { it.isString }?.content
                ?.trim()?.ifBlank { null }?.takeIf { !it.equals("null", ignoreCase = true) }

        /** Parseur pur : nom tronqué à 80 caractères, dosage à 40. */
        fun parse(o: JsonObject): MedBoxReading = MedBoxReading(
            name = o.str("name")?.take(80),
            dosage = o.str("dosage")?.take(40),
            note = o.str("note"),
        )
    }
}
