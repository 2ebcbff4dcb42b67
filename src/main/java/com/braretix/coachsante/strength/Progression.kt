package com.braretix.coachsante.strength

import java.time.LocalDate
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlin.math.roundToInt

/** Pur (sans Android). Progression + records depuis l'historique. */
object Progression {

    // Les séries qui comptent dans la progression ET pour le Avant/Après :
    // échauffement exclu. Seules les séries RÉALISÉES comptent (les séries
    // encore à renseigner — TODO — ne doivent PAS polluer le record).
    fun workSets(e: SessionExercise) =
        e.sets.filter { it.state == SetState.DONE && it.type != SetType.WARMUP }

    //  « Mon max » : détections (sans ambiguïté) → propositions

    // Entraînement = hors échauffement et hors test max. Sert de référence pour
    // l'habitude, la détection de max et la progression.
    fun trainingSets(e: SessionExercise) =
        workSets(e).filter { it.type != SetType.MAX }

    /**
     * Séries de test maximal probables d'une séance : seules les séries de
     * 1 à 3 répétitions (vrai test de max) qui dépassent nettement le travail
     * habituel. Retourne les paires (uid de l'exercice, uid de la série) à marquer.
     */
    fun likelyMax(history: List<WorkoutSession>, s: WorkoutSession): List<Pair<String, String>> {
        // Only strictly earlier sessions are the reference, never the session itself or one with
        // the same start time.
        val prev = history.filter { it.id != s.id && it.startedAt < s.startedAt }
        return s.exercises.flatMap { ex ->
            // Référence = TRAVAIL habituel (le test max ne la biaise pas).
            val sets = prev.flatMap { ses ->
                ses.exercises.filter { it.exerciseId == ex.exerciseId }.flatMap { trainingSets(it) }
            }
            // Timed exercises and exercises never done before are never proposed.
            if (sets.isEmpty() || ex.timed) emptyList()
            else {
                // An exercise whose earlier sets all fall outside 1–12 reps, or have no weight,
                // gets a base of 0. Any loaded 1–3 rep set then passes the 95 % test. Example: a
                // previous 100 kg × 5 gives 100 × (1 + 5/30) ≈ 116.7, so the threshold is about
                // 110.8 kg.
                val base1rm = sets.maxOf { oneRm(it.weight ?: 0.0, it.reps ?: 0) }
                // Either test is enough: 105 kg × 2 after a heaviest of 100 kg is flagged by this
                // one even though it is under 110.8 kg.
                val maxW = sets.maxOf { it.weight ?: 0.0 }
                // Série de TEST MAX = 1–3 répétitions d'une charge proche du 1RM
                // estimé ou au-dessus de la plus lourde charge de travail.
                workSets(ex).filter { s ->
                    val w = s.weight ?: 0.0; val r = s.reps ?: 0
                    // Sets already typed MAX are skipped, so running this again on a marked
                    // session proposes nothing new.
                    s.type != SetType.MAX && r in 1..3 && w > 0 &&
                        (w >= 0.95 * base1rm || w > maxW + 1e-9)
                }.map { ex.uid to it.uid }
            }
        }
    }

    /** Applique des marques de max automatiques (après consentement). */
    fun markMax(s: WorkoutSession, sets: List<Pair<String, String>>): WorkoutSession {
        val ids = sets.map { it.second }.toSet()
        // The flag is only ever raised here, never cleared. maxChecked is set even for an empty
        // list, so a declined proposal is recorded too.
        val isMax = s.maxTest || ids.isNotEmpty()   // le drapeau suit les séries de max
        return s.copy(
            maxTest = isMax,
            maxAsked = true,
            exercises = s.exercises.map { ex ->
                ex.copy(sets = ex.sets.map { if (it.uid in ids) it.copy(type = SetType.MAX) else it })
            },
        )
    }

    @Serializable
    data class Proposal(
        val exerciseId: String, val name: String,
        val currentKg: Double,            // charge de référence actuelle
        val proposedKg: Double,           // nouvelle charge proposée
        val reason: String,               // lisible, pour le user
        val day: String,                  // LocalDate.toString()
        val currentReps: Int? = null,     // répétitions de référence (= objectif)
        val proposedReps: Int? = null,    // répétitions proposées
    ) {
        /** Une vraie progression : poids en hausse, ou reps en hausse au même poids. */
        val isProgress: Boolean get() = proposedKg > currentKg + 1e-9 ||
            (proposedKg >= currentKg - 1e-9 && proposedReps != null && proposedReps > (currentReps ?: Int.MAX_VALUE))
    }

    /** Arrondi à l'incrément réaliste (0,5 kg < 10, 1 kg < 30, 2,5 kg ≥ 30). */
    fun roundKg(kg: Double): Double {
        val step = when { kg < 10 -> 0.5; kg < 30 -> 1.0; else -> 2.5 }
        // The step comes from the unrounded value: 52.5 × 1.05 = 55.125 → 55.125 / 2.5 = 22.05 →
        // 22 → 55 kg.
        return (kg / step).roundToInt() * step
    }

    /**
     * UNIQUE corps de règle :
     *  • objectif de répétitions = le PLANCHER des répétitions de travail de la
     *    plus ancienne des deux dernières séances (une série à 6 reps abaisse la cible à 6) ;
     *  • si, sur les 2 dernières séances, TOUTES les séries de travail ont atteint
     *    l'objectif à la charge ≥ actuelle → progression (+5 % arrondi, ou +1
     *    incrément si l'arrondi ne fait pas monter la charge) ;
     *  • sinon rien. null si données insuffisantes (<2 séances).
     */
    fun ruleProposal(
        history: List<WorkoutSession>, exerciseId: String, name: String,
        current: Double, today: LocalDate,
    ): Proposal? {
        // Newest first, so after take(2) last() is the older session. Only the first block with
        // done training sets counts in each session.
        val sets = history.sortedByDescending { it.startedAt }
            .mapNotNull { s -> s.exercises.firstOrNull { it.exerciseId == exerciseId && trainingSets(it).isNotEmpty() } }
            .take(2)
        // A current load of zero or less, as with bodyweight work, never gets a proposal.
        if (sets.size < 2 || current <= 0) return null
        val lastW = trainingSets(sets.last())
        // Objectif = plancher des reps de travail.
        val goal = lastW.mapNotNull { it.reps }.minOrNull() ?: return null
        val heldBoth = sets.all { se ->
            trainingSets(se).all { (it.reps ?: 0) >= goal && (it.weight ?: 0.0) >= current - 1e-9 }
        }
        if (!heldBoth) return null
        val nextFromKg = roundKg(current * 1.05)
        // Example: 4 kg × 1.05 = 4.2 rounds back to 4.0, so the load becomes 4.5 kg. At 52.5 kg
        // the rounded 55 kg is used as is.
        val nextKg = if (nextFromKg <= current) current + (when { current < 10 -> 0.5; current < 30 -> 1.0; else -> 2.5 }) // pas nul → +1 incrément
                     else nextFromKg
        val reason = "Toutes tes séries des deux dernières séances ont atteint $goal répétitions à ${fmt(current)} kg."
        // proposedReps stays null, so isProgress depends only on the load rising.
        return Proposal(exerciseId, name, current, nextKg, reason, today.toString(),
            currentReps = goal)
    }

    @kotlinx.serialization.Serializable
    data class Target(val exerciseId: String, val name: String,
                      val baseKg: Double, val targetKg: Double, val since: String,
                      val reps: Int? = null)   // répétitions cible fixées au palier (null = reps planifiées)

    // ───── Progression proposée (plan de séance) ────────────────────────────
    // `applyTargets` fusionne les objectifs dans une séance planifiée.

    /** Ce que l'utilisateur régla sur cet exercice la dernière fois (si pertinent). */
    data class Habit(val sets: Int, val reps: Int?, val seconds: Int?, val kg: Double?, val day: Long)

    /**
     * Upper median for an even count: [6, 8, 10, 12] gives 10. An empty list gives null.
     */
    private fun median(v: List<Int>): Int? = v.sorted().let { it.getOrNull(it.size / 2) }

    /**
     * L'habitude = la DERNIÈRE fois que CET exercice a été fait (même séance
     * passée) : nombre de séries, la médiane des répétitions (ou secondes pour
     * le gainage) et la charge maximale. null si jamais fait.
     */
    fun habit(history: List<WorkoutSession>, exerciseId: String, before: Long = Long.MAX_VALUE): Habit? {
        // before is exclusive. The default covers the whole history.
        val last = history.filter { it.startedAt < before }.sortedByDescending { it.startedAt }
            .firstNotNullOfOrNull { s -> s.exercises.firstOrNull { it.exerciseId == exerciseId && trainingSets(it).isNotEmpty() }?.let { s to it } }
            ?: return null
        val (s, ex) = last
        val ts = trainingSets(ex)   // travail effectif (hors échauffement et test max)
        return Habit(
            sets = ts.size,
            reps = median(ts.mapNotNull { it.reps }), seconds = median(ts.mapNotNull { it.seconds }),
            kg = ts.mapNotNull { it.weight }.filter { it > 0 }.maxOrNull(), day = s.startedAt,
        )
    }

    /**
     * Séries planifiées d'un bloc : nombre de séries depuis l'HABITUDE ; charge
     * et répétitions depuis l'objectif s'il existe, sinon l'habitude, sinon des
     * valeurs par défaut. Si [done], séries marquées faites ; sinon prévues (à cocher).
     */
    fun plannedSets(history: List<WorkoutSession>, exerciseId: String, timed: Boolean,
                    target: Target?, done: Boolean): List<SetEntry> {
        val h = habit(history, exerciseId)
        // With no habit the default is 3 sets. A habit is kept within 1 to 10 sets.
        val sets = (h?.sets ?: 3).coerceIn(1, 10)
        val kg = target?.targetKg ?: h?.kg
        // L'objectif TEL QU'ÉCRIT l'emporte (sauf exercice chronométré).
        val reps = (if (timed) null else target?.reps) ?: h?.reps ?: (if (timed) null else 10)
        val secs = h?.seconds ?: (if (timed) 30 else null)
        return List(sets) {
            // Sets created as done copy the planned values as the performed ones.
            if (done) SetEntry(targetReps = reps ?: 0, targetWeight = kg ?: 0.0, state = SetState.DONE,
                                reps = if (timed) null else reps, weight = kg, seconds = secs)
            else SetEntry(targetReps = reps ?: 0, targetWeight = kg ?: 0.0, seconds = secs)
        }
    }

    /**
     * Pose poids + répétitions cibles sur les séries À FAIRE des exercices
     * couverts. L'échauffement et le test max ne sont jamais touchés.
     */
    fun applyTargets(s: WorkoutSession, targets: Map<String, Target>): WorkoutSession {
        if (targets.isEmpty()) return s
        return s.copy(exercises = s.exercises.map { ex ->
            val t = targets[ex.exerciseId] ?: return@map ex
            ex.copy(sets = ex.sets.map { set ->
                if (set.state != SetState.TODO || set.type == SetType.WARMUP ||
                    set.type == SetType.MAX) return@map set
                // A target without reps, or a timed exercise, keeps the set's existing targetReps.
                set.copy(targetWeight = t.targetKg, targetReps = (if (ex.timed) null else t.reps) ?: set.targetReps)
            })
        })
    }

    // ───── Records / Avant-Après ────────────────────────────────────────────

    /** 1RM estimé (Epley) ; 0 si non significatif (hors 1–12 reps ou poids nul). */
    fun oneRm(kg: Double, reps: Int): Double =
        if (reps in 1..12 && kg > 0) kg * (1 + reps / 30.0) else 0.0

    // Les métriques « réalisées » s'appuient sur les séries COMPTÉES (hors échauffement).
    private data class Best(val heaviest: Double, val oneRm: Double, val reps: Int, val volume: Double,
                            val single: Double = 0.0)   // meilleure charge à UNE répétition (vrai 1RM)

    private fun best(e: SessionExercise): Best? {
        val ws = workSets(e)   // réalisé, hors échauffement (pas les prévues encore à cocher)
        if (ws.isEmpty()) return null
        return Best(
            heaviest = ws.mapNotNull { it.weight }.maxOrNull() ?: 0.0,
            oneRm = ws.maxOf { oneRm(it.weight ?: 0.0, it.reps ?: 0) },
            reps = ws.maxOf { it.reps ?: 0 },
            volume = ws.sumOf { (it.weight ?: 0.0) * (it.reps ?: 0) },
            single = ws.filter { (it.reps ?: 0) == 1 }.mapNotNull { it.weight }.maxOrNull() ?: 0.0,
        )
    }

    // Détail par record (unité + valeur précédente) pour l'affichage « Avant → Après ».
    enum class RecordKind(val label: String, val unit: String) {
        HEAVIEST("Charge la plus lourde !", "kg"),
        TRUE_ONE_RM("Max réel (1 répétition)", "kg"),
        ONE_RM("Meilleur 1RM estimé", "kg"),
        MOST_REPS("Le plus de répétitions", "réps"),
        VOLUME("Volume record", "kg"),
    }

    data class Record(
        val exerciseId: String, val name: String, val kind: RecordKind,
        val value: Double, val previous: Double?,
    )

    /** Records battus dans [session], par exercice, comparés aux séances antérieures de [history]. */
    fun records(history: List<WorkoutSession>, session: WorkoutSession): List<Record> {
        val before = history.filter { it.id != session.id && it.startedAt < session.startedAt }
        fun rec(e: SessionExercise, kind: RecordKind, v: Double, p: Double?) =
            if (v > 0 && (p == null || v > p + 1e-9)) Record(e.exerciseId, e.name, kind, v, p) else null
        /**
         * One entry per exercise even when it is split into several blocks. Volume adds up the
         * blocks; the other metrics take their maximum.
         */
        return session.exercises.distinctBy { it.exerciseId }.flatMap { e ->
            // UNE séance par exercice (peu importe combien de blocs) : l'état final
            // que tu as atteint — meilleure charge, meilleur 1RM, plus de reps,
            // volume total. Comparé aux séances passées.
            val bests = session.exercises.filter { it.exerciseId == e.exerciseId }.mapNotNull { best(it) }
            if (bests.isEmpty()) return@flatMap emptyList()
            val mine = Best(
                heaviest = bests.maxOf { it.heaviest }, oneRm = bests.maxOf { it.oneRm },
                reps = bests.maxOf { it.reps }, volume = bests.sumOf { it.volume },
                single = bests.maxOf { it.single },
            )
            // Each earlier block is kept as its own Best; past volume is summed per session, like
            // the current one.
            val priors = before.flatMap { s -> s.exercises.filter { it.exerciseId == e.exerciseId }.mapNotNull { best(it) } }
            listOf(
                // La charge la plus lourde jamais soulevée.
                rec(e, RecordKind.HEAVIEST, mine.heaviest, priors.maxOfOrNull { it.heaviest }),
                // Record TEST MAX : meilleure charge à UNE répétition (le vrai 1RM réel).
                rec(e, RecordKind.TRUE_ONE_RM, mine.single, priors.maxOfOrNull { it.single }),
                // 1RM ESTIMÉ (Epley) depuis les séries réalisées.
                rec(e, RecordKind.ONE_RM, mine.oneRm, priors.maxOfOrNull { it.oneRm }),
                rec(e, RecordKind.MOST_REPS, mine.reps.toDouble(), priors.maxOfOrNull { it.reps.toDouble() }),
                rec(e, RecordKind.VOLUME, mine.volume, before.mapNotNull { s ->
                    s.exercises.filter { it.exerciseId == e.exerciseId }.mapNotNull { best(it) }
                        .takeIf { it.isNotEmpty() }?.sumOf { it.volume }
                }.maxOrNull()),
            ).filterNotNull()
        }
    }

    // ───── Validation des décisions ─────────────────────────────────────────

    /** Résumé lisible d'une proposition : «Chest press : 52,5 → 55 kg × 8 rép.». */
    fun describe(p: Proposal): String {
        val fmt = fun(v: Double) = if (v % 1.0 == 0.0) v.toInt().toString()
            else String.format(Locale.FRENCH, "%.1f", v)
        // An unchanged or lower load is shown as the proposed value alone.
        val kg = if (p.proposedKg > p.currentKg + 1e-9) "${fmt(p.currentKg)} → ${fmt(p.proposedKg)}" else fmt(p.proposedKg)
        val reps = when {
            // Shows both rep counts only when they differ; otherwise it shows one count,
            // preferring the proposed one.
            p.proposedReps != null && p.currentReps != null && p.proposedReps != p.currentReps -> ", ${p.currentReps} → ${p.proposedReps} rép."
            p.proposedReps != null -> " × ${p.proposedReps} rép."
            p.currentReps != null -> " × ${p.currentReps} rép."
            else -> ""
        }
        return "${p.name} : $kg kg$reps"
    }

    /**
     * Décision dans le chat. Une décision ne vaut que pour une proposition
     * EXISTANTE : les ids périmés et les contradictions acceptée+refusée sont
     * neutralisés — le refus l'emporte.
     */
    fun chatDecision(
        pending: List<Proposal>,
        accept: Set<String>,
        reject: Set<String>,
        all: Boolean,
    ): Pair<Set<String>, Set<String>> {
        val ids = pending.map { it.exerciseId }.toSet()
        val ko = reject.intersect(ids)
        // Rejection wins even with all. Example: pending {a, b}, accept {a, b}, reject {b, z} → ok
        // {a}, ko {b}. z is dropped because it is not pending.
        val ok = (if (all) ids else accept.intersect(ids)) - ko
        return ok to ko
    }

    /**
     * Whole values have no decimal part; others keep one digit with a French comma: 52.5 → "52,5".
     */
    fun fmt(kg: Double) =
        if (kg % 1.0 == 0.0) kg.toInt().toString()
        else String.format(Locale.FRENCH, "%.1f", kg)
}
