/*
 * Runs chat turns with the model for conversations stored in the database. The question and its
 * kept attachments are saved first. The history is then rebuilt into API messages and streamed,
 * and tool calls are answered over at most MAX_ROUNDS requests before the reply and any file cards
 * are saved as an assistant message. Every failure except a missing key is stored as a "⚠️"
 * assistant message, and takeForRetry can later remove that turn and return the question so send
 * can run it again. Tools listed in WRITES run only after confirmWrite returns true, and tools not
 * handled here go to runTools. The "[[upload:…]]" markers in stored question text link a message
 * to its ChatUploads files and are stripped before any text reaches the model.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.calendar.CalendarAccess
import com.braretix.coachsante.data.HealthRepository
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.ChatMessageEntity
import com.braretix.coachsante.data.prefs.ApiKeyRepository
import com.braretix.coachsante.data.prefs.SettingsStore
import com.braretix.coachsante.points.PointsConfigStore
import com.braretix.coachsante.strength.ExerciseLibrary
import com.braretix.coachsante.strength.StrengthRepository
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Vrai si la réponse est à refaire : vide, ou portant le marqueur d'échec « ⚠️ ».
 */
fun needsRetry(text: String): Boolean =
    text.isBlank() || text.trim() == "⚠️ Réponse interrompue (connexion coupée)." ||
        text.trimStart().startsWith("⚠️") ||
        text.trimEnd().endsWith("\n\n⚠️ Réponse interrompue (connexion coupée).")

/**
 * Le chat du coach : historique par conversation (Room), pièces jointes, streaming et boucle
 * d'outils. Les outils d'entraînement, d'agenda, de médias, de fichiers et de pièces jointes
 * tournent ici ; les autres passent par [runTools]. Toute écriture attend [send]'s confirmWrite.
 */
class CoachChat(
    private val db: AppDatabase,
    private val health: HealthRepository,
    private val claude: ClaudeClient,
    private val apiKeys: ApiKeyRepository,
    private val settings: SettingsStore,
    private val usage: UsageTracker,
    private val strength: StrengthRepository,
    private val exercises: ExerciseLibrary,
    private val archiveRoot: File,
    private val systemPrompt: suspend () -> String,
    private val runMedia: (String) -> String,
    private val runTools: suspend (String, JsonObject) -> String?,
    private val calendar: CalendarAccess,
    private val memory: (suspend () -> String?)?,
    private val notifyChatReply: suspend (String) -> Unit,
    private val exportSteps: suspend () -> String,
) {
    /** Une pièce jointe telle que lue sur l'appareil. */
    class Attachment(val name: String, val mime: String, val bytes: ByteArray)

    /** Issue d'un tour de chat ; seul [Ok] n'est pas un échec. */
    enum class Outcome(val message: String) {
        /**
         * message is the text that fail writes after "⚠️ ". Ok's message is empty because send
         * returns Ok only after saving a real answer.
         */
        Ok(""),
        NoKey("Ajoute ta clé API dans les réglages de Halyn."),
        InvalidKey("Clé API refusée : vérifie-la dans les réglages."),
        Budget("Plafond mensuel atteint : relève-le dans les réglages du budget."),
        Network("Connexion impossible : réessaie dans un instant."),
        Error("La réponse a échoué : réessaie."),
    }

    /** Vide tout l'historique du chat et ses pièces jointes. */
    suspend fun clear() {
        // Only the message table and the upload folder are cleared here. No conversation rows are
        // deleted.
        db.chat().clear()
        // The Boolean from deleteRecursively is not checked, so a folder that is only partly
        // deleted raises nothing.
        File(archiveRoot, "chat_uploads").deleteRecursively()
    }

    /** Supprime une conversation, ses messages et ses pièces jointes. */
    suspend fun delete(id: String) {
        // Messages go first, then the conversation row, then that conversation's upload files.
        db.chat().clearConversation(id)
        db.conversations().delete(id)
        ChatUploads.delete(archiveRoot, id)
    }

    /**
     * Retire le dernier tour raté (question + réponse en échec) et rend la question avec ses
     * pièces jointes, prête à renvoyer ; null s'il n'y a rien à refaire.
     */
    suspend fun takeForRetry(conversationId: String): Pair<String, List<Attachment>>? {
        // recentIn returns the newest rows first (history reverses it), so recent[0] is the latest
        // message and recent[1] the one before it.
        val recent = db.chat().recentIn(conversationId, 2)
        val last = recent.firstOrNull() ?: return null
        // Two cases are retried. A trailing user message with no reply, for example after send
        // returned NoKey, is resent alone. A failed assistant reply directly preceded by a user
        // message is resent with that question. Anything else gives null.
        val (question, failed) = when {
            last.role == "user" -> last to null
            needsRetry(last.text) -> (recent.getOrNull(1)?.takeIf { it.role == "user" } ?: return null) to last
            else -> return null
        }
        // Both rows are deleted so that the resent question, which send inserts again, does not
        // appear twice.
        failed?.let { db.chat().deleteMessage(it.id) }
        db.chat().deleteMessage(question.id)
        // Each marker name in the question picks the newest upload entry with that name. Missing
        // or unreadable files are dropped, and body photos never return because send did not save
        // them.
        val entries = ChatUploads.entries(archiveRoot, conversationId)
        val names = ChatUploads.markers(question.text)
        val atts = names.mapNotNull { n -> entries.lastOrNull { it.name == n }?.let { ChatUploads.read(archiveRoot, conversationId, it) } }
        // Removing the markers together with their leading newline keeps send from appending them
        // a second time when it saves the retried question.
        return UPLOAD.replace(question.text, "").trimEnd() to atts
    }

    /** Un tour complet : enregistre la question, interroge le modèle (outils compris), enregistre la réponse. */
    suspend fun send(
        text: String,
        onDelta: (String) -> Unit,
        onTool: (String) -> Unit,
        origin: String?,
        conversationId: String,
        mode: ChatMode,
        model: ClaudeModel?,
        confirmWrite: suspend (DataChange) -> Boolean,
        attachments: List<Attachment>,
    ): Outcome {
        // One timestamp serves as the question's createdAt, the upload save time and the
        // conversation's touch time.
        val now = System.currentTimeMillis()
        val title = text.lineSequence().firstOrNull { it.isNotBlank() }?.take(60) ?: "Conversation"
        IntelligenceThreads.ensure(db, conversationId, title)
        // Un fil ouvert vide (IntelligenceThreads.newConversation) prend le titre de sa première question.
        if (db.conversations().get(conversationId)?.title == "Nouvelle conversation") db.conversations().rename(conversationId, title)
        // Les photos du corps (MorphoPhotos) partent avec la question mais ne sont pas gardées.
        val (body, kept) = attachments.partition { MorphoPhotos.dayOf(it.name) != null }
        // Markers use the names returned by save, which takeForRetry and history later match
        // against ChatUploads entries.
        val saved = ChatUploads.save(archiveRoot, conversationId, kept, now)
        val stored = text + saved.joinToString("") { "\n[[upload:${it.name}|${it.mime}]]" }
        // The question is stored before the key check, so a NoKey return leaves a user message
        // without a reply. takeForRetry covers that case with its role == "user" branch.
        db.chat().insert(ChatMessageEntity(role = "user", text = stored, createdAt = now, conversationId = conversationId))
        db.conversations().touch(conversationId, now)

        val key = apiKeys.get()
        if (key.isNullOrBlank()) return Outcome.NoKey
        // A null cap means no monthly limit. Otherwise the month's recorded cost must stay below
        // the cap for the request to go out.
        val cap = PointsConfigStore(db).get().monthlyCapUsd
        if (cap != null && usage.month().costUsd >= cap) return fail(conversationId, Outcome.Budget)
        // Analyse morphologique : fil marqué par son message déclencheur, Opus le plus récent en Réflexion.
        if (MorphoAnalysis.isTrigger(text)) MorphoAnalysis.mark(db, conversationId)
        // mark runs before isMorpho, so the triggering message already makes this turn a
        // morphology turn.
        val morpho = MorphoAnalysis.isMorpho(db, conversationId)
        // Réflexion : Opus tant que le quota le permet, sinon repli adaptatif.
        val (quotaModel, effMode) = ReflexionQuota.resolve(mode, ReflexionQuota.remaining(db))
        val chosen = if (effMode == ChatMode.REFLEXION) (if (morpho) MorphoAnalysis.model() else quotaModel)
            else model ?: settings.current().models[ModelUsage.CHAT] ?: quotaModel
        // The Reflexion use is counted before any request is sent, so it is counted even if the
        // call later fails.
        if (effMode == ChatMode.REFLEXION) ReflexionQuota.record(db)

        val system = buildString {
            append(systemPrompt())
            // Durable memory is skipped for ghost threads. A null provider or a null result adds
            // nothing.
            if (!IntelligenceThreads.isGhost(conversationId)) memory?.invoke()?.let { append("\n\nMémoire durable :\n").append(it) }
            if (morpho) {
                val p = settings.current().profile
                val body = MorphoAnalysis.Body(p.age, p.sex, p.heightCm?.toDouble(), p.weightKgManual)
                append("\n\n").append(MorphoAnalysis.systemBlock(body, LocalDate.now(), MorphoAnalysis.previousFor(db, conversationId),
                    IntelligenceThreads.isGhost(conversationId)))
            }
        }
        // body photos are passed as unsaved attachments, which history attaches only to the last
        // message.
        val messages = history(conversationId, origin, body).toMutableList()
        // reply collects streamed text across every round, while cards collects file markers and
        // reports that are joined on only at the end.
        val reply = StringBuilder()
        val cards = StringBuilder()
        try {
            // At most MAX_ROUNDS (8) requests are made per turn. Whatever text has streamed by the
            // time the loop ends becomes the answer.
            for (round in 0 until MAX_ROUNDS) {
                val extra = buildMap<String, JsonElement> {
                    // Morphology threads also get the MorphoAnalysis tool, handled in tool() under
                    // TOOL_NAME.
                    put("tools", if (morpho) JsonArray(TOOLS + MorphoAnalysis.TOOL) else TOOLS)
                    if (effMode.thinking) put("thinking", buildJsonObject { put("type", "adaptive") })
                }
                // The body is rebuilt every round because messages grows with each assistant turn
                // and its tool results.
                val (body, betas) = ClaudeClient.baseBody(chosen, 4096, effMode.effort,
                    ClaudeClient.cachedSystem(system), JsonArray(messages), extra)
                // This snapshot shows whether the round streamed any text, which decides the
                // separator below.
                val before = reply.toString()
                var done: ApiMessage? = null
                // onDelta always receives the whole reply so far, not just the new chunk.
                claude.stream(key, body, betas).collect { e ->
                    when (e) {
                        is StreamEvent.TextDelta -> { reply.append(e.text); onDelta(reply.toString()) }
                        is StreamEvent.Done -> done = e.message
                    }
                }
                // A stream that ends without a Done event stops the loop, and the text gathered so
                // far is still used.
                val msg = done ?: break
                // Usage is recorded per round under the model id from the response, or under
                // chosen if that id is unknown.
                usage.record("chat", ClaudeModel.byId(msg.model) ?: chosen, msg.usage)
                val uses = msg.toolUses
                // The loop continues only when the model both stopped for tools and returned
                // tool_use blocks.
                if (uses.isEmpty() || msg.stopReason != "tool_use") break
                // Text from successive rounds is separated by a blank line, and only when this
                // round produced some.
                if (reply.length > before.length) reply.append("\n\n")
                // The assistant turn is sent back with its full content, including its tool_use
                // blocks, so that the tool results that follow can refer to them.
                messages += buildJsonObject { put("role", "assistant"); put("content", msg.content) }
                // Each call runs in order. An exception becomes an "Erreur : …" result for the
                // model, except cancellation, which is rethrown so stopping still ends the turn.
                val results = uses.map { u ->
                    val name = u["name"]?.jsonPrimitive?.contentOrNull ?: ""
                    onTool(name)
                    val result = runCatching { tool(name, u["input"] as? JsonObject ?: JsonObject(emptyMap()), conversationId, confirmWrite, cards) }
                        .getOrElse { if (it is CancellationException) throw it else "Erreur : ${it.message}" }
                    buildJsonObject {
                        put("type", "tool_result")
                        // tool_use_id ties each result to the call it answers, and a missing id
                        // becomes an empty string.
                        put("tool_use_id", u["id"]?.jsonPrimitive?.contentOrNull ?: "")
                        put("content", result)
                    }
                }
                // All results of a round are sent together in one user message.
                messages += buildJsonObject { put("role", "user"); put("content", JsonArray(results)) }
            }
        } catch (e: CancellationException) {
            // Arrêt : ce qui est déjà écrit est gardé.
            if (reply.isNotBlank()) withContext(NonCancellable) { save(conversationId, reply.toString().trimEnd() + "\n\n_Réponse arrêtée._") }
            // Rethrowing after the partial save keeps the coroutine's cancellation in effect.
            throw e
        } catch (e: ApiException) {
            // A rejected key gives InvalidKey and any other API error gives Error. In both cases
            // the partial reply is saved before the note.
            return fail(conversationId, if (e.invalidKey) Outcome.InvalidKey else Outcome.Error, reply)
        } catch (e: IOException) {
            // Network errors keep the partial text. fail then adds the fixed "interrupted" note
            // that needsRetry matches at the end of a message.
            return fail(conversationId, Outcome.Network, reply)
        }
        // The reply is trimmed before the cards are added. For example, "Done.  " with cards
        // "\n\n[[file:x]]" gives "Done.\n\n[[file:x]]".
        val answer = (reply.toString().trimEnd() + cards).trim()
        // An empty answer after all rounds is stored as an Error note with no partial text.
        if (answer.isBlank()) return fail(conversationId, Outcome.Error)
        // Les cartes (fichiers, rapport) rejoignent le texte affiché.
        if (cards.isNotEmpty()) onDelta(answer)
        save(conversationId, answer)
        // A failing notification does not change the outcome.
        runCatching { notifyChatReply(answer) }
        return Outcome.Ok
    }

    private suspend fun save(conversationId: String, text: String) {
        val t = System.currentTimeMillis()
        // Every assistant message, answer or failure note, also moves the conversation's
        // last-activity time.
        db.chat().insert(ChatMessageEntity(role = "assistant", text = text, createdAt = t, conversationId = conversationId))
        db.conversations().touch(conversationId, t)
    }

    /** Enregistre l'échec comme réponse « ⚠️ », que [needsRetry] reconnaît. */
    private suspend fun fail(conversationId: String, o: Outcome, partial: CharSequence = ""): Outcome {
        // The fixed network note is used only when some text was already streamed. needsRetry
        // matches a note that stands alone (it starts with "⚠️") or that network note at the end,
        // so partial text followed by another outcome's note does not match.
        val note = if (o == Outcome.Network && partial.isNotBlank()) "⚠️ Réponse interrompue (connexion coupée)." else "⚠️ ${o.message}"
        save(conversationId, if (partial.isBlank()) note else "$partial\n\n$note")
        return o
    }

    /** L'historique de la conversation au format de l'API ; le dernier message porte le contexte, les pièces et [unsaved]. */
    private suspend fun history(conversationId: String, origin: String?, unsaved: List<Attachment>): List<JsonObject> {
        // The 40 newest rows are taken first and then filtered, so fewer may remain. Blank user
        // rows stay because they can carry uploads, while blank and failed assistant rows are
        // dropped.
        val rows = db.chat().recentIn(conversationId, MAX_HISTORY).reversed()
            .filter { (it.text.isNotBlank() || it.role == "user") && !(it.role == "assistant" && needsRetry(it.text)) }
        val entries = ChatUploads.entries(archiveRoot, conversationId)
        // The plan is keyed by each row's index in the filtered list, the same index i used below.
        val plan = ChatUploads.plan(entries, rows.withIndex().filter { it.value.role == "user" }.map { it.index to it.value.text })
        // The time and page are prefixed only to the last message, which send has just stored as
        // the question.
        val context = "[Maintenant : ${NOW.format(ZonedDateTime.now())}" +
            (origin?.let { " · page : $it" } ?: "") + "]\n"
        val out = ArrayList<JsonObject>()
        rows.forEachIndexed { i, m ->
            // Une note posée par l'app en tête de fil (page, point, bilan) part comme contexte de la personne :
            // l'API veut un premier message de l'utilisateur.
            val lead = out.isEmpty() && m.role != "user"
            val role = if (m.role == "user" || lead) "user" else "assistant"
            // A message that carried only uploads gets "…" so that it still has a non-empty text
            // block.
            val text = UPLOAD.replace(m.text, "").trim().ifBlank { "…" }.let { if (lead) "Note affichée par l'app :\n$it" else it }
            val blocks = buildJsonArray {
                // Block order is stored uploads, then unsaved body photos (last row only), then
                // the text.
                plan.byMessage[i].orEmpty().forEach { e -> ChatUploads.read(archiveRoot, conversationId, e)?.let { add(block(it)) } }
                if (i == rows.lastIndex) unsaved.forEach { add(block(it)) }
                add(buildJsonObject { put("type", "text"); put("text", if (i == rows.lastIndex) context + text else text) })
            }
            // Deux messages de même rôle à la suite sont fusionnés (l'API alterne les rôles).
            val prev = out.lastOrNull()
            // When two messages in a row have the same role, for example a lead note followed by a
            // question, their content arrays are joined into one message.
            if (prev != null && prev["role"]?.jsonPrimitive?.content == role) {
                out[out.lastIndex] = buildJsonObject { put("role", role); put("content", JsonArray(prev["content"] as JsonArray + blocks)) }
            } else out += buildJsonObject { put("role", role); put("content", blocks) }
        }
        return out
    }

    /** Bloc de contenu d'une pièce : image, PDF, ou texte (tête seulement s'il est long). */
    private fun block(a: Attachment): JsonObject = when {
        // Images and PDFs are sent inline as base64. PDFs use the "document" block type.
        a.mime.startsWith("image/") || a.mime == "application/pdf" -> buildJsonObject {
            put("type", if (a.mime == "application/pdf") "document" else "image")
            putJsonObject("source") {
                put("type", "base64"); put("media_type", a.mime)
                put("data", Base64.getEncoder().encodeToString(a.bytes))
            }
        }
        else -> {
            // Other types are decoded as UTF-8. Past INLINE_CHARS, only the head is sent, preceded
            // by AttachmentQuery's truncation note, so the model can read the rest with
            // read_attachment.
            val t = a.bytes.toString(Charsets.UTF_8)
            val shown = if (t.length > AttachmentQuery.INLINE_CHARS)
                AttachmentQuery.truncatedNote(a.name, t) + "\n" + t.take(AttachmentQuery.INLINE_CHARS) else t
            buildJsonObject { put("type", "text"); put("text", "Pièce jointe « ${a.name} » :\n$shown") }
        }
    }

    /** Exécute un outil ; les écritures passent par [confirm]. Les cartes (fichiers) vont dans [cards]. */
    private suspend fun tool(
        name: String,
        input: JsonObject,
        conversationId: String,
        confirm: suspend (DataChange) -> Boolean,
        cards: StringBuilder,
    ): String {
        // A non-primitive value makes jsonPrimitive throw, and send turns that into an "Erreur"
        // tool result.
        fun s(k: String) = input[k]?.jsonPrimitive?.contentOrNull
        if (name in WRITES) {
            // Names starting with delete or replace are flagged as replacing data. The raw input
            // JSON is what the person is shown to approve.
            val change = DataChange(WRITES.getValue(name), null, input.toString(), replaces = name.startsWith("delete") || name.startsWith("replace"))
            // A refusal goes back to the model as the tool result, so it can continue the turn.
            if (!confirm(change)) return "Refusé par la personne : rien n'a été modifié."
        }
        // Names handled below run here, and every other name goes to runTools. A null from
        // runTools is reported as an unknown tool.
        return when (name) {
            "search_exercises" -> exercises.search(s("query") ?: "", null, null).take(15)
                .joinToString("\n") { "${it.id} · ${it.name} (${it.name_en})" }.ifBlank { "Aucun exercice trouvé." }
            "get_program" -> strength.routines().joinToString("\n") { r -> r.toString() }.ifBlank { "Aucun programme." }
            "get_active_session" -> strength.restore()?.toString() ?: "Aucune séance en cours."
            "get_strength_history" -> strength.history().take(input["limit"]?.jsonPrimitive?.intOrNull ?: 10)
                .joinToString("\n") { it.toString() }.ifBlank { "Aucune séance enregistrée." }
            "delete_routine" -> s("id")?.let { strength.deleteRoutine(it); "Routine $it supprimée." } ?: "id manquant."
            "read_attachment" -> {
                // If several uploads share a name, the newest one is read.
                val e = ChatUploads.entries(archiveRoot, conversationId).lastOrNull { it.name == s("name") }
                    ?: return "Pièce introuvable."
                val a = ChatUploads.read(archiveRoot, conversationId, e) ?: return "Pièce illisible."
                // Lines default to starting at 1 with no upper bound given, and contains holds at
                // most one term.
                AttachmentQuery.run(a.name, a.bytes.toString(Charsets.UTF_8), AttachmentQuery.Query(
                    from = input["from"]?.jsonPrimitive?.intOrNull ?: 1, to = input["to"]?.jsonPrimitive?.intOrNull,
                    contains = s("contains")?.let { listOf(it) }.orEmpty(), groupBy = s("group_by"), distinct = s("distinct")))
            }
            "media" -> runMedia(s("action") ?: "")
            "read_file" -> OrbeFiles(db).find(s("folder") ?: "", s("name") ?: "")?.content ?: "Fichier introuvable."
            // A missing content value returns before anything is saved.
            MorphoAnalysis.TOOL_NAME -> {
                val f = MorphoAnalysis.save(db, s("content") ?: return "content manquant.", LocalDate.now())
                // The full report is added to the cards so it appears in the saved answer.
                cards.append("\n\n").append(f.content)
                "Rapport enregistré dans Fichiers › ${f.folder} › « ${f.name} »."
            }
            "calendar_events" -> {
                // The window runs from now over days × 86,400,000 ms and defaults to 7 days. For
                // example, days = 3 spans 259,200,000 ms, computed as Long because of the L
                // suffix.
                val from = System.currentTimeMillis(); val days = input["days"]?.jsonPrimitive?.intOrNull ?: 7
                calendar.events(from, from + days * 86_400_000L).joinToString("\n") { it.toString() }.ifBlank { "Aucun événement." }
            }
            "calendar_insert" -> {
                // Without a writable calendar, nothing is inserted.
                val cal = calendar.writeCalendar() ?: return "Aucun agenda modifiable."
                val start = at(s("start")) ?: return "start attendu au format AAAA-MM-JJTHH:MM."
                // A missing or unparsable end becomes start plus 3,600,000 ms (one hour). A
                // missing title becomes "Séance".
                val id = calendar.insert(cal.id, s("title") ?: "Séance", start, at(s("end")) ?: (start + 3_600_000L), false,
                    s("location"), s("description"), ZoneId.systemDefault())
                "Événement créé (id $id)."
            }
            "calendar_update" -> if (calendar.update(s("id")?.toLongOrNull() ?: -1, s("title"), at(s("start")), at(s("end")), null,
                    s("location"), s("description"), ZoneId.systemDefault())) "Événement modifié." else "Modification impossible."
            "calendar_delete" -> if (calendar.delete(s("id")?.toLongOrNull() ?: -1)) "Événement supprimé." else "Suppression impossible."
            "create_document", "write_file" -> {
                // The format defaults to md, and the title falls back to the name and then to
                // "document".
                val path = Exports.write(archiveRoot, s("format") ?: "md", s("name") ?: "document", s("content") ?: "", s("title") ?: s("name") ?: "document")
                // The file marker goes into the cards so the saved answer shows the file.
                cards.append("\n\n[[file:$path]]")
                "Fichier écrit : $path"
            }
            "export_steps" -> {
                // The steps CSV comes from the exportSteps callback, and its name defaults to
                // "pas".
                val path = Exports.write(archiveRoot, "csv", s("name") ?: "pas", exportSteps())
                cards.append("\n\n[[file:$path]]")
                "Export écrit : $path"
            }
            else -> runTools(name, input) ?: "Outil inconnu : $name"
        }
    }

    /** « AAAA-MM-JJTHH:MM » en heure locale → epoch ms. */
    private fun at(v: String?): Long? = v?.let { runCatching { LocalDateTime.parse(it).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }.getOrNull() }

    companion object {
        /**
         * MAX_ROUNDS caps the model requests per turn in send.
         */
        private const val MAX_ROUNDS = 8
        /**
         * MAX_HISTORY caps the stored rows read by history before filtering.
         */
        private const val MAX_HISTORY = 40
        /**
         * The French pattern gives the weekday and month in words for the context line of the last
         * message.
         */
        private val NOW = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy, HH:mm", Locale.FRENCH)
        /**
         * This pattern matches an optional newline, then "[[upload:" up to the first "]" and the
         * closing "]]", which is the form send appends.
         */
        private val UPLOAD = Regex("\\n?\\[\\[upload:[^\\]]*]]")

        /** Outils qui écrivent : libellé montré dans la demande de validation. */
        val WRITES = mapOf(
            "delete_routine" to "Supprimer une routine",
            "log_journal" to "Inscrire dans le journal",
            "set_status" to "Changer le statut",
            "create_follow_up" to "Créer un point de suivi",
            "calendar_insert" to "Ajouter un événement à l'agenda",
            "calendar_update" to "Modifier un événement de l'agenda",
            "calendar_delete" to "Supprimer un événement de l'agenda",
            "set_reminder" to "Créer un rappel",
            "set_travel_rhythm" to "Régler le rythme du voyage",
        )

        /**
         * Each property carries only a type, with no required list or descriptions, so the model
         * may omit any argument. This is why tool() and runTools default missing values.
         */
        private fun tool(name: String, description: String, vararg props: Pair<String, String>): JsonObject = buildJsonObject {
            put("name", name)
            put("description", description)
            putJsonObject("input_schema") {
                put("type", "object")
                putJsonObject("properties") {
                    // Types are the JSON Schema names "string" or "integer", read back with
                    // contentOrNull or intOrNull.
                    for ((k, t) in props) putJsonObject(k) { put("type", t) }
                }
            }
        }

        /** Les outils offerts au modèle. */
        val TOOLS: JsonArray = JsonArray(listOf(
            tool("search_exercises", "Cherche dans la bibliothèque d'exercices.", "query" to "string"),
            tool("get_program", "Lit le programme d'entraînement."),
            tool("get_active_session", "Lit la séance en cours."),
            tool("get_strength_history", "Lit l'historique de musculation.", "limit" to "integer"),
            tool("delete_routine", "Supprime une routine du programme.", "id" to "string"),
            tool("read_attachment", "Lit des lignes ou regroupe une pièce jointe.", "name" to "string", "from" to "integer",
                "to" to "integer", "contains" to "string", "group_by" to "string", "distinct" to "string"),
            tool("read_file", "Lit un fichier d'Halyn (dossier, titre).", "folder" to "string", "name" to "string"),
            tool("media", "Commande la musique (play, pause, next, previous).", "action" to "string"),
            tool("calendar_events", "Lit les événements de l'agenda à venir.", "days" to "integer"),
            tool("calendar_insert", "Ajoute un événement (start, end : AAAA-MM-JJTHH:MM).", "title" to "string", "start" to "string",
                "end" to "string", "location" to "string", "description" to "string"),
            tool("calendar_update", "Modifie un événement (id via calendar_events).", "id" to "string", "title" to "string",
                "start" to "string", "end" to "string", "location" to "string", "description" to "string"),
            tool("calendar_delete", "Supprime un événement de l'agenda.", "id" to "string"),
            tool("create_document", "Crée un fichier (md, txt, csv, html, pdf).", "name" to "string", "format" to "string",
                "content" to "string", "title" to "string"),
            tool("write_file", "Écrit un fichier pour la personne.", "name" to "string", "format" to "string", "content" to "string"),
            tool("export_steps", "Exporte les pas par jour en CSV.", "name" to "string"),
            tool("get_scores", "Scores des derniers jours.", "days" to "integer"),
            tool("get_sleep", "Détail d'une nuit (date du réveil AAAA-MM-JJ).", "date" to "string"),
            tool("get_workouts", "Séances de la montre.", "days" to "integer"),
            tool("get_journal", "Entrées du journal.", "days" to "integer"),
            tool("get_points", "Analyses déjà faites."),
            tool("get_health_documents", "Documents de santé du dossier : titre, type, date, résumé, faits relevés."),
            tool("log_journal", "Inscrit une valeur dans le journal du jour.", "id" to "string", "value" to "string"),
            tool("set_status", "Change le statut (actif, pause, malade, blesse).", "status" to "string", "zone" to "string"),
            tool("create_follow_up", "Crée un point de suivi récurrent.", "name" to "string", "hour" to "integer"),
            tool("set_reminder", "Crée un rappel récurrent.", "text" to "string", "hour" to "integer", "minute" to "integer"),
            tool("set_travel_rhythm", "Rythme du voyage en cours : keep (garder l'heure de chez soi) ou gradual (se caler peu à peu).", "mode" to "string"),
            tool("remember", "Retient un fait durable.", "category" to "string", "fact" to "string"),
            tool("forget", "Oublie un fait retenu.", "match" to "string"),
        ))
    }
}
