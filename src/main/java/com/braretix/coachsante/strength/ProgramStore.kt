package com.braretix.coachsante.strength

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** KV-backed store for [SportProgram]s (key `sport.programs`) and their [ProgramPlan]. */
class ProgramStore(private val db: AppDatabase) {

    /**
     * Unknown keys are ignored. A null or unknown value for a field that has a default falls back
     * to that default, so older stored JSON still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; coerceInputValues = true }
    private val listSerializer = ListSerializer(SportProgram.serializer())

    /**
     * Absent or malformed JSON reads as an empty list. A later put would then write over the
     * stored value.
     */
    internal fun decode(s: String?): List<SportProgram> =
        s?.let { runCatching { json.decodeFromString(listSerializer, it) }.getOrNull() } ?: emptyList()

    /** Decode a plan, falling back to a default one. */
    internal fun decodePlan(s: String?): ProgramPlan = s?.let {
        runCatching { json.decodeFromString(ProgramPlan.serializer(), it) }.getOrNull()
    } ?: ProgramPlan()

    fun observe(): Flow<List<SportProgram>> = db.kv().observe(KEY).map(::decode)
    fun observePlan(): Flow<ProgramPlan> = db.kv().observe(PLAN_KEY).map(::decodePlan)
    suspend fun all(): List<SportProgram> = decode(db.kv().get(KEY))
    suspend fun plan(): ProgramPlan = decodePlan(db.kv().get(PLAN_KEY))
    suspend fun active(): List<SportProgram> = all().filter { it.status == ProgramStatus.ACTIVE }

    /** The first program in force on [today], else the first active one. */
    suspend fun defaultFor(today: LocalDate = LocalDate.now()): SportProgram? {
        val progs = all()
        val p = plan()
        val snap = ProgramSchedule.Snapshot(progs, p)
        // If no program is in force today, this falls back to the first ACTIVE one in stored
        // order.
        return ProgramSchedule.inForceOn(today, snap).firstOrNull()
            ?: snap.programs.firstOrNull { it.status == ProgramStatus.ACTIVE }
    }
    suspend fun byId(id: String): SportProgram? = all().firstOrNull { it.id == id }

    private suspend fun put(list: List<SportProgram>) {
        db.kv().put(KvEntity(KEY, json.encodeToString(listSerializer, list)))
        refresh()
    }

    /** Commit a use: pull [id] back on air if it had been ended, unpause it, then span it [from]..[to] in the
     *  plan. */
    suspend fun useFor(id: String, from: LocalDate, to: LocalDate?) {
        // An ended program is reopened before its use is spanned, so it counts as ACTIVE again.
        if (all().any { it.id == id && it.status == ProgramStatus.DONE }) reactivate(id)
        // Committing a use also unpauses the program.
        val p = plan().let { it.copy(paused = it.paused - id) }
        savePlan(ProgramSchedule.withUse(p, id, from, to))
    }

    /** Stop using a program from [today] on. */
    suspend fun stopUse(id: String, today: LocalDate = LocalDate.now()) {
        savePlan(ProgramSchedule.stopUse(plan(), id, today))
    }

    /** Persist a new plan and re-resolve. */
    suspend fun savePlan(p: ProgramPlan) {
        db.kv().put(KvEntity(PLAN_KEY, json.encodeToString(ProgramPlan.serializer(), p)))
        refresh()
    }

    /** Republish the resolution snapshot after a mutation. */
    suspend fun refresh() { ProgramSchedule.current.value = ProgramSchedule.Snapshot(all(), plan()) }

    /** Insert-or-update by id. A missing creation date is taken from the stored program, else [today]. */
    suspend fun save(p: SportProgram, today: LocalDate = LocalDate.now()): SportProgram {
        val list = all()
        val stamped = if (p.createdOn == null)
            // An existing entry keeps its first creation day. A new one is stamped with today in
            // ISO form.
            p.copy(createdOn = (list.firstOrNull { it.id == p.id }?.createdOn ?: today.toString())) else p
        val i = list.indexOfFirst { it.id == p.id }
        // Updates keep the list position, and new programs are appended.
        put(if (i < 0) list + stamped else list.toMutableList().also { it[i] = stamped })
        return stamped
    }

    /** Mark a program DONE as of [today]. Also closes its use periods and drops it from the rotation /
     *  pauses. */
    suspend fun end(id: String, today: LocalDate = LocalDate.now()) {
        // The status is written first, then the plan. Each step triggers its own refresh.
        put(all().map { if (it.id == id) it.copy(status = ProgramStatus.DONE, endedOn = today.toString()) else it })
        val p = plan()
        savePlan(ProgramSchedule.stopUse(p.copy(rotation = p.rotation - id, paused = p.paused - id), id, today))
    }
    suspend fun reactivate(id: String) =
        put(all().map { if (it.id == id) it.copy(status = ProgramStatus.ACTIVE, endedOn = null) else it })

    /** Pause or resume [id] in the plan. */
    suspend fun setPaused(id: String, paused: Boolean) {
        val p = plan()
        savePlan(p.copy(paused = if (paused) p.paused + id else p.paused - id))
    }

    /**
     * Delete a program: drop it from the list, remove it from the rotation, pauses and uses of the plan,
     * and detach its routines.
     */
    suspend fun delete(id: String, repo: StrengthRepository) {
        put(all().filter { it.id != id })
        val p = plan()
        savePlan(p.copy(rotation = p.rotation - id, paused = p.paused - id,
            uses = p.uses.filter { it.programId != id }))
        // The index passed to saveRoutine is the routine's position in repo.routines().
        repo.routines().forEachIndexed { i, r ->
            if (r.programId == id) repo.saveRoutine(r.copy(programId = null), i)
        }
    }


    /**
     * First-launch migration (one-shot via the `sport.programs.init` marker): routines created before
     * programs existed are wrapped into one program starting on their estimated first work day.
     */
    suspend fun ensureDefault(repo: StrengthRepository, zone: ZoneId = ZoneId.systemDefault()) {
        // One-shot corrective repairs for installs that ran earlier versions of this migration.
        repair(repo, zone)
        // The marker is written before any check, so the migration runs at most once even when it
        // finds nothing to wrap.
        if (db.kv().get(INIT_KEY) != null) { refresh(); return }
        db.kv().put(KvEntity(INIT_KEY, LocalDate.now().toString()))
        // Stored programs mean the migration has nothing to wrap. refresh() still runs on every
        // exit so ProgramSchedule.current is published at startup.
        if (all().isNotEmpty()) { refresh(); return }
        val routines = repo.routines()
        // A routine that already has a programId means programs are in use, so existing routines
        // are left as they are.
        if (routines.isEmpty() || routines.any { it.programId != null }) { refresh(); return }
        val sessions = repo.history()
        val ids = routines.map { it.id }.toSet()
        val start = estimatedStart(routines, sessions, zone)
        val p = save(SportProgram(
            name = "Mon programme",
            startDate = start.toString(),
            notes = "Regroupe les séances créées avant l'arrivée des programmes. Demande à Halyn d'y " +
                "ajouter l'objectif, la durée et les phases.",
        ))
        routines.forEachIndexed { i, r -> repo.saveRoutine(r.copy(programId = p.id), i) }
    }

    /**
     * One-shot repairs: re-date the migrated program to its estimated start (`sport.programs.repair3`,
     * only with a [repo]), and reopen migrated programs ended on their creation day
     * (`sport.programs.repair1`).
     */
    private suspend fun repair(repo: StrengthRepository? = null, zone: ZoneId = ZoneId.systemDefault()) {
        if (repo != null && db.kv().get(REPAIR3_KEY) == null) {
            // The marker is set before the work, so this repair is tried at most once even if no
            // program matches.
            db.kv().put(KvEntity(REPAIR3_KEY, "1"))
            val list = all()
            // The migrated program is found by the name and notes prefix that ensureDefault gives
            // it.
            val auto = list.firstOrNull {
                it.name == "Mon programme" && it.notes.startsWith("Regroupe les séances créées avant")
            }
            if (auto != null) {
                val mine = repo.routines().filter { it.programId == auto.id }
                val est = estimatedStart(mine, repo.history(), zone)
                val cur = Programs.start(auto)
                // Only a differing start is written, which avoids a needless put and refresh.
                if (cur != est) {
                    put(list.map { if (it.id == auto.id) it.copy(startDate = est.toString()) else it })
                }
            }
        }
        // This repair needs no repo, so it still runs when the repo-only repair above is skipped.
        if (db.kv().get(REPAIR_KEY) != null) return
        db.kv().put(KvEntity(REPAIR_KEY, "1"))
        val list = all()
        // The target is a migrated program with a blank source that was ended on the same day it
        // was created.
        val broken = list.any {
            it.name == "Mon programme" && it.status == ProgramStatus.DONE && it.endedOn != null &&
                it.endedOn == it.createdOn && it.source.isBlank()
        }
        if (!broken) return
        put(list.map {
            if (it.name == "Mon programme" && (it.status == ProgramStatus.DONE &&
                    it.endedOn == it.createdOn && it.source.isBlank()))
                it.copy(status = ProgramStatus.ACTIVE, endedOn = null)
            else it
        })
    }


    companion object {
        const val KEY = "sport.programs"
        const val PLAN_KEY = "sport.program_plan"
        private const val INIT_KEY = "sport.programs.init"
        private const val REPAIR_KEY = "sport.programs.repair1"
        private const val REPAIR3_KEY = "sport.programs.repair3"

        /** Name identity used for matching: the part before " (", trimmed and case-insensitive. */
        fun baseName(n: String): String = n.substringBefore(" (").trim().lowercase()

        /**
         * Estimated day a program's work starts: the earliest session linked to one of [routines] by id,
         * or matched by base name from 14 days before the oldest linked session (or [today]) on,
         * compared with the earliest [Routine.createdOn]; today when nothing is known.
         */
        fun estimatedStart(
            routines: List<Routine>,
            history: List<WorkoutSession>,
            zone: ZoneId = ZoneId.systemDefault(),
            today: LocalDate = LocalDate.now(),
        ): LocalDate {
            val ids = routines.mapTo(hashSetOf()) { it.id }
            // Empty base names are dropped, so a blank routine name cannot match every blank-named
            // session.
            val names = routines.mapNotNullTo(hashSetOf()) { baseName(it.name).ifEmpty { null } }
            // Name matches only count from 14 days before the oldest linked session.
            val linkedOldest = history
                .filter { it.routineId in ids }
                .minByOrNull { it.startedAt }
                ?.let { dayOf(zone, it.startedAt) }
            // Name matches are limited to a window. If the oldest linked session falls on day 30,
            // name matches count from day 16. With no linked session, the window opens 14 days
            // before today.
            val window = (linkedOldest ?: today).minusDays(14)
            val matchedOldest = history
                .filter { it.routineId in ids ||
                    (baseName(it.name) in names && !dayOf(zone, it.startedAt).isBefore(window)) }
                .minByOrNull { it.startedAt }
                ?.let { dayOf(zone, it.startedAt) }
            // An unparseable createdOn is skipped rather than failing the estimate.
            val created = routines.mapNotNull { it.createdOn?.let { d ->
                runCatching { LocalDate.parse(d) }.getOrNull() } }.minOrNull()
            // The earlier of the matched session day and the creation date wins.
            return listOfNotNull(matchedOldest, created).minOrNull() ?: today
        }
        private fun dayOf(zone: ZoneId, ms: Long) =
            Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    }
}
