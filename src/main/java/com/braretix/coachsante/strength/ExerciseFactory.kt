package com.braretix.coachsante.strength

import com.braretix.coachsante.strength.ExerciseReader.ReadExercise

/** Construit les exercices de séance et de routine : depuis une fiche de la bibliothèque
 *  (trois séries par défaut, en reps ou en durée selon le type de l'exercice), depuis un
 *  morceau lu (cf. [session]/[routine] sur un morceau lu) ou depuis une routine sauvegardée. */
object ExerciseFactory {
    fun session(e: LibraryExercise) = SessionExercise(
        exerciseId = e.id,
        name = e.name,
        muscles = e.primary + e.secondary,
        sets = List(3) {
            // Timed exercises plan 0 reps and 30 seconds. The others plan 10 reps with no weight.
            if (e.timed) SetEntry(targetReps = 0, state = SetState.DONE, seconds = 30)
            else SetEntry(targetReps = 10, state = SetState.DONE, reps = 10, weight = null)
        },
        bodyweight = e.bodyweight,
        timed = e.timed,
    )

    fun routine(e: LibraryExercise) = RoutineExercise(
        exerciseId = e.id,
        name = e.name,
        muscles = e.primary + e.secondary,
        sets = List(3) {
            PlannedSet(reps = if (e.timed) 0 else 10, seconds = if (e.timed) 30 else null)
        },
        bodyweight = e.bodyweight,
        timed = e.timed,
    )

    /** Un morceau lu → exercice de séance : on garde ce que la lecture a capté (reps, poids,
     *  durée), séries marquées réalisées. Relié à la fiche de la bibliothèque si son id est
     *  connu, sinon une coquille en texte brut. */
    suspend fun session(r: ReadExercise, lib: ExerciseLibrary): SessionExercise {
        val hit = r.libraryId?.let { lib.byId(it) }
        // Without a library id, or with an id the library doesn't know, this becomes a plain-text
        // shell. Its id is the normalized name with each run of characters outside a-z0-9 turned
        // into one hyphen, so names that normalize the same way share one id.
        return SessionExercise(
            exerciseId = hit?.id ?: "free:${ExerciseLibrary.normalize(r.name).replace(Regex("[^a-z0-9]+"), "-")}",
            name = hit?.name ?: r.name,
            // Sans fiche reliée : muscle brut = catégorie lue.
            muscles = hit?.let { it.primary + it.secondary } ?: r.groups.map { CustomExercises.raw(it) },
            sets = r.sets.map {
                // Missing reads plan as 0 reps and 0.0 weight, but the logged reps and weight stay
                // null rather than zero.
                SetEntry(targetReps = it.reps ?: 0, targetWeight = it.weight ?: 0.0,
                    state = SetState.DONE, reps = it.reps, weight = it.weight,
                    seconds = it.seconds)
            },
            bodyweight = hit?.bodyweight ?: false,
            timed = r.timed || (hit?.timed ?: false),
        )
    }

    /** Variante routine : le même exercice, séries planifiées. */
    suspend fun routine(r: ReadExercise, lib: ExerciseLibrary): RoutineExercise {
        // Identity, muscles and flags come from the session variant, so both variants link to the
        // library the same way. Sets are rebuilt here because plans need non-null reps and weight.
        val s = session(r, lib)
        return RoutineExercise(s.exerciseId, s.name, s.muscles,
            r.sets.map { PlannedSet(reps = it.reps ?: 0, weight = it.weight ?: 0.0, seconds = it.seconds) },
            bodyweight = s.bodyweight, timed = s.timed)
    }

    /** Routine sauvegardée → exercices de séance : type de série et plan conservés, reps et
     *  poids préremplis depuis le plan. */
    fun fromRoutine(r: Routine): List<SessionExercise> = r.exercises.map { re ->
        SessionExercise(
            exerciseId = re.exerciseId,
            name = re.name,
            muscles = re.muscles,
            sets = re.sets.map {
                // A timed plan with 0 reps leaves reps null, not 0.
                SetEntry(type = it.type, targetReps = it.reps, targetWeight = it.weight,
                    // Préremplis seulement si le plan est positif.
                    reps = it.reps.takeIf { r -> r > 0 },
                    weight = it.weight.takeIf { w -> w > 0.0 },
                    seconds = it.seconds, state = SetState.DONE)
            },
            supersetGroup = re.supersetGroup,
            bodyweight = re.bodyweight, timed = re.timed,
        )
    }

}
