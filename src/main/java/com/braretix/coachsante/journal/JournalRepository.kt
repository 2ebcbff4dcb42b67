/*
 * Stores journal question definitions and daily answers through the database's journal accessor,
 * and keeps per-item settings (emojis, "never" items, first-added dates, account start) as strings
 * in its key-value store. ensureDefaults seeds the built-in and automatic definitions and runs a
 * one-time pass that marks AUTO_NO items as "never". create and addFromLibrary assign a sort
 * order, an emoji and a first-added date. since merges first answers, the stored account start and
 * added dates into per-item start points. insights uses those start points to build 90-day yes/no
 * series, which JournalInsights.impact scores with the companion's score lookup.
 */
package com.braretix.coachsante.journal

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.JournalDefEntity
import com.braretix.coachsante.data.db.JournalEntryEntity
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.scoring.JournalInsights
import com.braretix.coachsante.scoring.TagImpact
import com.braretix.coachsante.screen.ScreenTime
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class JournalRepository(private val db: AppDatabase) {

    // Questions intégrées, suivies des entrées automatiques.
    val defaults: List<JournalDefEntity> = listOf(
        JournalDefEntity("fever", "Fièvre", "TRI", "DAY", null, false, 0),
        JournalDefEntity("sick", "Malade", "TRI", "DAY", null, false, 1),
        JournalDefEntity("alcohol", "Alcool", "TRI", "DAY", null, false, 2, true),
        JournalDefEntity("caffeine_late", "Caféine après 14 h", "TRI", "DAY", null, false, 3),
        JournalDefEntity("added_sugar", "Sucre ajouté", "TRI", "DAY", null, false, 4),
        JournalDefEntity("low_carb", "Pauvre en glucides", "TRI", "DAY", null, false, 5),
        JournalDefEntity("hydration", "Hydratation", "VALUE", "DAY", "ml", false, 6),
        JournalDefEntity("mood", "Humeur", "MOOD", "DAY", null, false, 7),
        JournalDefEntity("daylight_out", "Dehors à la lumière du jour (20 min ou plus)", "TRI", "DAY", null, false, 8),
        JournalDefEntity("late_meal", "Repas tardif", "TRI", "NIGHT", null, false, 20, true),
        JournalDefEntity("device_bed", "Écran au lit", "TRI", "NIGHT", null, false, 21, true),
        JournalDefEntity("reading", "Lecture avant de dormir", "TRI", "NIGHT", null, false, 22),
        JournalDefEntity("cold_room", "Chambre fraîche", "TRI", "NIGHT", null, false, 23),
        JournalDefEntity("out_friends", "Sorti avec des amis", "TRI", "DAY", null, false, 10),
        JournalDefEntity("partner_time", "Moment à deux", "TRI", "DAY", null, false, 11),
        JournalDefEntity("date_met", "Rendez-vous / rencontre", "TRI", "DAY", null, false, 12),
        JournalDefEntity("couple_tension", "Tension dans le couple", "TRI", "DAY", null, false, 13),
        JournalDefEntity("alone_day", "Journée sans voir personne (hors famille)", "TRI", "DAY", null, false, 14),
        JournalDefEntity("slept_together", "Dormi à deux", "TRI", "NIGHT", null, false, 24),
    ) + AutoEntries.DEFS

    /**
     * Insère les questions intégrées manquantes, resynchronise leurs libellés et,
     * une seule fois, marque « Jamais » les items AUTO_NO présents.
     */
    suspend fun ensureDefaults() {
        // runCatching swallows any failure of the screen-time load, so seeding still runs.
        runCatching { ScreenTime.ensureLoaded(db) }
        // This snapshot is taken before the inserts, so the label check below only compares rows
        // that already existed.
        val all = db.journal().defs()
        val existing = all.map { it.id }.toSet()
        // Only missing ids are inserted, so existing rows keep their stored hidden flag and order.
        db.journal().upsertDefs(defaults.filter { it.id !in existing })
        val byId = defaults.associateBy { it.id }
        // Only built-in rows whose label differs from the default are rewritten, and only the
        // label changes; if none differ, nothing is written.
        all.filter { it.builtIn && byId[it.id] != null && byId[it.id]!!.label != it.label }
            .takeIf { it.isNotEmpty() }
            ?.let { stale -> db.journal().upsertDefs(stale.map { it.copy(label = byId[it.id]!!.label) }) }
        // The kv flag makes the AUTO_NO pass run once, so a user who later turns "never" off is
        // not overridden on the next start.
        if (db.kv().get("journal_auto_no_v1") != null) return
        // Definitions are re-read so rows inserted just above are included.
        val ids = db.journal().defs().map { it.id }.toSet()
        JournalSince.AUTO_NO.filter { it in ids }.forEach { setAlwaysNo(it, true) }
        db.kv().put(KvEntity("journal_auto_no_v1", "1"))
    }

    fun observeDefs(): Flow<List<JournalDefEntity>> = db.journal().observeDefs()
    /**
     * Dates are passed as ISO yyyy-MM-dd strings, which is also the form every entry is stored
     * with.
     */
    fun observeEntries(from: LocalDate): Flow<List<JournalEntryEntity>> = db.journal().observeEntries(from.toString())

    suspend fun set(date: LocalDate, defId: String, value: Int) {
        db.journal().upsertEntry(JournalEntryEntity(date.toString(), defId, value))
    }

    /** Reprend les réponses TRI de la veille pour une date. */
    suspend fun copyYesterday(date: LocalDate) {
        // Only TRI answers are copied; VALUE and MOOD answers are left alone.
        val tri = db.journal().defs().filter { it.kind == "TRI" }.map { it.id }.toSet()
        // entries() reads from the given day onward, so the date filter keeps exactly the previous
        // day, and value 0 (no answer) is skipped.
        val yest = db.journal().entries(date.minusDays(1).toString())
            .filter { it.date == date.minusDays(1).toString() && it.defId in tri && it.value != 0 }
        // Copies are upserted, so they replace any answers already given today for the same items.
        val copies = yest.map { it.copy(date = date.toString()) }
        db.journal().upsertEntries(copies)
    }

    /**
     * Réécrit les questions d'origine telles que définies et réaffiche les
     * questions créées par l'utilisateur.
     */
    suspend fun resetDefaults() {
        // Built-ins are rewritten with their default fields, including hidden = false and the
        // default order, and deleted built-ins come back. Custom questions are kept but unhidden.
        val custom = db.journal().defs().filter { !it.builtIn }
        db.journal().upsertDefs(defaults + custom.map { it.copy(hidden = false) })
        // Resets the screen-time flag so it starts again from "0".
        db.kv().put(KvEntity("screen_time_auto_shown", "0"))
    }

    suspend fun saveDefs(defs: List<JournalDefEntity>) { db.journal().upsertDefs(defs) }

    suspend fun setHidden(id: String, hidden: Boolean) {
        // An unknown id is a no-op.
        val d = db.journal().defs().find { it.id == id } ?: return
        db.journal().upsertDefs(listOf(d.copy(hidden = hidden)))
    }

    suspend fun create(label: String, kind: String, section: String, emoji: String? = null) {
        val list = db.journal().defs()
        // The new question goes one past the highest non-AUTO order. For example, with only the
        // defaults present, the highest order is 24, so it gets 25; an empty table gives 1.
        val userOrder = (list.filter { it.kind != "AUTO" }.maxOfOrNull { it.sortOrder } ?: 0) + 1
        val questionId = "custom_${System.currentTimeMillis()}"
        // builtIn = false keeps the label sync in ensureDefaults away from this row and lets
        // resetDefaults unhide it.
        db.journal().upsertDefs(listOf(JournalDefEntity(questionId, label.trim(), kind, section, null, false, userOrder, builtIn = false)))
        if (emoji != null) setEmoji(questionId, emoji)
        markAdded(questionId)
    }

    suspend fun delete(id: String) {
        db.journal().deleteDef(id)
    }

    /** Ajoute (ou ré-affiche) une question d'après une entrée de la bibliothèque. */
    suspend fun addFromLibrary(item: LibraryItem) {
        // When the library id already exists, the row is only unhidden, keeping its emoji, order
        // and first-added date.
        val targetId = JournalLibrary.id(item)
        val all = db.journal().defs()
        val def = all.firstOrNull { it.id == targetId }
        if (def != null) { db.journal().upsertDefs(listOf(def.copy(hidden = false))); return }
        // Uses the same ordering rule as create.
        val userOrder = (db.journal().defs().filter { it.kind != "AUTO" }.maxOfOrNull { it.sortOrder } ?: 0) + 1
        db.journal().upsertDefs(listOf(JournalDefEntity(targetId, item.label, "TRI", item.section, null, false, userOrder, builtIn = false)))
        setEmoji(targetId, item.emoji)
        markAdded(targetId)              // date d'ajout de la question
        // Library items listed in AUTO_NO start as "never".
        if (JournalSince.AUTO_NO.contains(targetId)) setAlwaysNo(targetId, true)
    }

    // ── Date d'ajout des questions ajoutées après coup (kv) ──
    private val addedSer: KSerializer<Map<String, String>> = MapSerializer(
        String.serializer(), String.serializer(),
    )
    /**
     * Unreadable JSON yields an empty map, and individual entries with unparseable dates are
     * dropped.
     */
    private suspend fun addedAt(): Map<String, LocalDate> {
        val raw = db.kv().get("journal_added_at") ?: return emptyMap()
        return runCatching { emojiJson.decodeFromString(addedSer, raw) }.getOrNull()
            ?.mapNotNull { (k, v) -> runCatching { LocalDate.parse(v) }.getOrNull()?.let { k to it } }
            ?.toMap() ?: emptyMap()
    }
    private suspend fun markAdded(id: String, today: LocalDate = LocalDate.now()) {
        val cur = addedAt()
        if (id in cur) return   // seule la date du premier ajout est gardée
        // The whole map is written back, with dates as ISO strings.
        db.kv().put(KvEntity("journal_added_at", emojiJson.encodeToString(addedSer, (cur + (id to today)).mapValues { it.value.toString() })))
    }

    /** Points de départ de l'analyse par item ; persiste la date de début du compte si elle recule. */
    suspend fun since(today: LocalDate = LocalDate.now()): JournalSince {
        // Rows whose first-answer date does not parse are left out.
        val firsts = db.journal().firstAnswers()
            .mapNotNull { f -> runCatching { LocalDate.parse(f.date) }.getOrNull()?.let { f.defId to it } }.toMap()
        val stored = db.kv().get("account_start")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val since = JournalSince.compute(db.journal().defs(), firsts, stored, addedAt(), today)
        // account_start is written when it is missing or when the computed start is earlier, so it
        // can only move back. For example, stored day 10 and computed day 7 store day 7.
        if (stored == null || since.account < stored) db.kv().put(KvEntity("account_start", since.account.toString()))
        return since
    }

    // ── Emoji par item (kv) ──
    private val emojiJson = Json { ignoreUnknownKeys = true }
    private val emojiSer: KSerializer<Map<String, String>> = MapSerializer(
        String.serializer(), String.serializer())
    /**
     * A null or invalid string gives an empty map.
     */
    internal fun decodeEmojis(raw: String?): Map<String, String> = raw?.let {
        runCatching { emojiJson.decodeFromString(emojiSer, it) }.getOrNull()
    } ?: emptyMap()
    fun observeEmojis(): Flow<Map<String, String>> = db.kv().observe("journal_emojis").map { decodeEmojis(it) }

    /** IDs des items « Jamais » (jours sans réponse comptés comme non). */
    fun observeAlwaysNo(): Flow<Set<String>> = db.kv().observe("journal_always_no").map { it?.split("\n")?.filter(String::isNotBlank)?.toSet() ?: emptySet() }
    /**
     * The value is a newline-separated list of ids; blank parts are dropped, and a missing key
     * means an empty set.
     */
    suspend fun alwaysNo(): Set<String> = db.kv().get("journal_always_no")?.split("\n")?.filter(String::isNotBlank)?.toSet() ?: emptySet()
    /**
     * Set semantics apply: adding an id that is already there or removing one that is absent
     * changes nothing, and an empty set is stored as an empty string.
     */
    suspend fun setAlwaysNo(id: String, on: Boolean) {
        val cur = alwaysNo()
        db.kv().put(KvEntity("journal_always_no", (if (on) cur + id else cur - id).joinToString("\n")))
    }

    /**
     * Replaces any earlier emoji for the same id.
     */
    suspend fun setEmoji(id: String, emoji: String) {
        val cur = decodeEmojis(db.kv().get("journal_emojis"))
        db.kv().put(KvEntity("journal_emojis", emojiJson.encodeToString(emojiSer, cur + (id to emoji))))
    }

    /**
     * Impact de chaque item visible (TRI ou AUTO) sur le score cible, sur les
     * 90 derniers jours ; seuls les jours retenus par [JournalSince.counts] comptent.
     */
    suspend fun insights(
        state: HealthState, target: InsightTarget, today: LocalDate = LocalDate.now(),
    ): List<Pair<JournalDefEntity, TagImpact>> {
        runCatching { ScreenTime.ensureLoaded(db) }
        // Hidden items and kinds other than TRI and AUTO get no impact.
        val defs = db.journal().defs().filter { !it.hidden && (it.kind == "TRI" || it.kind == "AUTO") }
        // Reading from 91 days back covers the window of 1 to 90 days before today.
        val entriesByDef = db.journal().entries(today.minusDays(91).toString())
            .groupBy { it.defId }
        val neverAll = alwaysNo()                   // items « Jamais »
        // Calling since here can also update the stored account start.
        val since = since(today)                    // points de départ par item
        return defs.map { d ->
            val days: Map<LocalDate, Boolean> = if (d.kind == "AUTO") {
                // Séries calculées depuis les données du jour ; les items de statut
                // ne sont évalués que sur les jours retenus.
                val coldStart = d.id in AutoEntries.STATUS_IDS
                (1..90).mapNotNull { back ->
                    val date = today.minusDays(back.toLong())
                    // Status items skip days before their start point.
                    if (coldStart && !since.counts(d.id, date)) return@mapNotNull null
                    // Days where AutoEntries gives no value are left out of the series.
                    AutoEntries.value(d.id, state.day(date), state.score(date))?.let { date to it.done }
                }.toMap()
            } else {
                val fromKey = mutableMapOf<LocalDate, Boolean>()
                // Unanswered rows (0) are dropped; a positive value means yes and a negative value
                // means no.
                entriesByDef[d.id].orEmpty().filter { it.value != 0 }
                    .forEach { fromKey[LocalDate.parse(it.date)] = it.value > 0 }
                // For "never" items, every counted day in the window gets an entry and missing
                // answers become false. For example, a single yes three days back gives true there
                // and false on every other counted day; other items keep only their answered days.
                fromKey.filterKeys { since.counts(d.id, it) }       // réponses sur les jours retenus
                        .let { answered -> if (d.id in neverAll)     // « Jamais » : jours sans réponse = non
                            (1..90).map { today.minusDays(it.toLong()) }
                                .filter { since.counts(d.id, it) }
                                .associateWith { answered[it] ?: false }
                        else answered }
            }
            // Each date is scored through insightsScore for the chosen target.
            d to JournalInsights.impact(d.id, days, { insightsScore(state, target, it) }, today)
        }
    }

    companion object {
        /**
         * Returns null when the day has no score; RECOVERY picks the recovery value, and any other
         * target picks sleep.
         */
        internal fun insightsScore(state: HealthState, target: InsightTarget, d: LocalDate): Int? =
            state.score(d)?.let { if (target == InsightTarget.RECOVERY) it.recovery else it.sleep }
    }
}
