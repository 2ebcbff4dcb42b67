package com.braretix.coachsante.strength

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.db.RoutineEntity
import com.braretix.coachsante.data.db.StrengthSessionEntity
import com.braretix.coachsante.scoring.WorkoutSummary
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Dépôt local du suivi de séance (Room). État de la séance *active* exposé en Flow,
 * historique des séances terminées, routines et préférences.
 */
class StrengthRepository(
  private val db: AppDatabase,
  /** Force le fuseau des dates — null = fuseau système. */
  private val fixedZone: ZoneId? = null,
) {
  internal val json = Json {
    ignoreUnknownKeys = true; encodeDefaults = true
  }

  /**
   * The zone is read on each access, so a change to the system default takes effect unless
   * fixedZone is set.
   */
  private val zone: ZoneId get() = fixedZone ?: ZoneId.systemDefault()

  /** Verrou des mutations de la séance active (saisie, démarrage, annulation). */
  private val mutex = Mutex()

  private val _active = MutableStateFlow<WorkoutSession?>(null)
  val active: StateFlow<WorkoutSession?> = _active

  val overload = OverloadStore(db)

  val database: AppDatabase
    get() = db

  /** Recharge la séance encore ACTIVE au lancement. */
  suspend fun restore(): WorkoutSession? {
    // If the active row fails to decode, the active state becomes null.
    val s = db.strength().active()?.let { decode(it.json) }
    _active.value = s
    return s
  }

  suspend fun prefs(): StrengthPrefs {
    val raw = db.kv().get(KEY_PREFS) ?: return StrengthPrefs()
    // A missing or unreadable stored value falls back to default preferences.
    return runCatching { json.decodeFromString(StrengthPrefs.serializer(), raw) }.getOrNull()
      ?: StrengthPrefs()
  }

  fun observePrefs(): Flow<StrengthPrefs> = db.kv().observe(KEY_PREFS).map { raw ->
    raw?.let {
      runCatching { json.decodeFromString(StrengthPrefs.serializer(), it) }.getOrNull()
    } ?: StrengthPrefs()
  }

  suspend fun savePrefs(p: StrengthPrefs) {
    db.kv().put(KvEntity(KEY_PREFS, json.encodeToString(StrengthPrefs.serializer(), p)))
  }

  /** Mutation atomique de la *séance active* (saisie, +/−, terminer) : un seul chemin
   *  d'écriture persistée, sérialisé par le verrou. Retourne la session stockée. */
  suspend fun update(f: (WorkoutSession) -> WorkoutSession): WorkoutSession? = mutex.withLock {
    // With no active session, f is never called and nothing is written.
    val cur = _active.value ?: return@withLock null
    val next = f(cur)
    save(next)
    // A session whose status is no longer ACTIVE is still saved, but it leaves the active flow.
    // The caller still receives it as the return value.
    _active.value = if (next.status == SessionStatus.ACTIVE) next else null
    next
  }

  /** Démarre une séance en lui appliquant les suggestions de progression.
   *  Les ids de [keepWeights] sont exclus des suggestions. */
  suspend fun start(s: WorkoutSession, keepWeights: Set<String> = emptySet()) {
    // Targets are read before taking the lock, so the lock is not held during that call. Ids in
    // keepWeights get no suggestion.
    val targets = overload.targets().filterKeys { it !in keepWeights }
    mutex.withLock {
      val seeded = Progression.applyTargets(s, targets)
      save(seeded)
      _active.value = seeded
    }
  }

  /** Override ponctuel du jour. */
  suspend fun dayOverride(routineId: String, date: LocalDate) = DayOverrides.get(db, routineId, date)
  fun observeDayOverrides() = DayOverrides.observe(db)
  suspend fun putDayOverride(o: DayOverride) {
    DayOverrides.put(db, o)
  }
  suspend fun clearDayOverride(routineId: String, date: LocalDate) = DayOverrides.clear(db, routineId, date)
  suspend fun dayOverrides() = DayOverrides.all(db)

  /** Abandonne la séance active. */
  suspend fun discardActive() = mutex.withLock {
    // The active state is cleared even when there was nothing to delete.
    _active.value?.let { db.strength().delete(it.id) }
    _active.value = null
  }

  /**
   * Liaison tardive des séances : pour chaque séance terminée, non liée, avec exercices et
   * commencée il y a moins de 2 semaines, on cherche une séance santé correspondante la
   * veille, le jour même ou le lendemain. Le set des liens pris évite le double comptage.
   * Retourne le nombre de séances liées.
   */
  suspend fun autoLink(workoutsOf: (LocalDate) -> List<WorkoutSummary>): Int {
    val hist = history()
    val taken = hist.mapNotNull { it.linkedWorkout }.toMutableSet()
    val now = System.currentTimeMillis(); var n = 0
    for (s in hist) {
      if (s.linkedWorkout != null || s.exercises.isEmpty() || s.endedAt == null ||
          now - s.startedAt >= 14 * 24 * 3_600_000L) continue
      val day = Instant.ofEpochMilli(s.startedAt).atZone(zone).toLocalDate()
      // The previous, current and next day are merged. distinctBy keeps a workout that is returned
      // for two days from appearing twice.
      val candidates = (workoutsOf(day.minusDays(1)) + workoutsOf(day) + workoutsOf(day.plusDays(1)))
          .distinctBy { it.id }
      val match = StrengthLinker.match(s, candidates, taken) ?: continue
      save(s.copy(linkedWorkout = match))
      // Once taken, a workout cannot be matched to a later session in the same pass.
      taken.add(match); n++
    }
    return n
  }

  suspend fun save(s: WorkoutSession) {
    // Horodatage de modification : horloge système, pas zone.
    val stamped = s.copy(updatedAt = System.currentTimeMillis())
    db.strength().upsert(
      StrengthSessionEntity(stamped.id, stamped.startedAt, stamped.endedAt, stamped.status.name.lowercase(),
          json.encodeToString(WorkoutSession.serializer(), stamped))
    )
  }

  /** linkedWorkout → moment de modification de la séance liée — uniquement les séances
   *  horodatées. */
  suspend fun linkedDetailsModified(): Map<String, Long> =
      history().filter { it.linkedWorkout != null && it.updatedAt > 0L }
          .associate { it.linkedWorkout!! to it.updatedAt }

  fun observeHistory(): Flow<List<WorkoutSession>> = db.strength().observeSessions()
    .map { rows -> rows.mapNotNull { decode(it.json) }.filter { it.status == SessionStatus.FINISHED } }

  suspend fun history(): List<WorkoutSession> =
    db.strength().sessions().mapNotNull { decode(it.json) }.filter { it.status == SessionStatus.FINISHED }

  suspend fun get(id: String): WorkoutSession? = db.strength().get(id)?.let { decode(it.json) }

  /** Séance liée à un workout santé. */
  fun observeLinked(workoutId: String): Flow<WorkoutSession?> =
    observeHistory().map { rs -> rs.firstOrNull { it.linkedWorkout == workoutId } }

  suspend fun linked(workoutId: String): WorkoutSession? =
    history().firstOrNull { it.linkedWorkout == workoutId }

  suspend fun delete(id: String) {
    db.strength().delete(id)
  }

  fun observeRoutines(): Flow<List<Routine>> = db.strength().observeRoutines()
    .map { rows -> rows.mapNotNull { row ->
      runCatching { json.decodeFromString(Routine.serializer(), row.json) }.getOrNull()
    } }

  suspend fun routines(): List<Routine> =
    db.strength().routines().mapNotNull { runCatching { json.decodeFromString(Routine.serializer(), it.json) }.getOrNull() }

  suspend fun saveRoutine(r: Routine, order: Int = 0) {
    val existing = routines().firstOrNull { it.id == r.id }
    // createdOn figé à la 1re sauvegarde.
    val routine = if (r.createdOn != null) r
      else if (existing == null) r.copy(createdOn = LocalDate.now(zone).toString())
      else r.copy(createdOn = existing.createdOn)
    // Programme : celui déjà renseigné ; à défaut celui de la version existante en base ;
    // à défaut, pour une création, le programme par défaut.
    val attach = routine.programId
      ?: existing?.programId
      ?: (if (existing != null) null else ProgramStore(db).defaultFor()?.id)
    val stamped = routine.copy(programId = attach)
    db.strength().upsertRoutine(
      RoutineEntity(stamped.id, stamped.name, json.encodeToString(Routine.serializer(), stamped), order)
    )
  }

  suspend fun deleteRoutine(id: String) {
    db.strength().deleteRoutine(id)
  }

  /**
   * Undecodable JSON yields null, so those rows are silently dropped from history, restore and
   * get.
   */
  internal fun decode(s: String) = runCatching { json.decodeFromString(WorkoutSession.serializer(), s) }.getOrNull()

  companion object {
    const val KEY_PREFS = "strength_prefs"
  }
}
