package com.braretix.coachsante.strength

import com.braretix.coachsante.scoring.StatusKind
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Pilote le rythme des programmes : qui est en cours quel jour (alternance
 * hebdo/mensuelle), quels jours sont couverts, et quels sont les jours de
 * repos.
 */
object ProgramSchedule {

    data class Snapshot(
        val programs: List<SportProgram> = emptyList(),
        val plan: ProgramPlan = ProgramPlan(),
    )

    val current = MutableStateFlow(Snapshot())

    /**
     * Statut par jour, injecté de l'extérieur. Par défaut : aucun statut.
     */
    @Volatile
    var dayStatus: (LocalDate) -> StatusKind? = { null }

    /** Jour au statut excusé par [MissedSessions] : pas un jour de repos. */
    fun excusedDay(d: LocalDate): Boolean = MissedSessions.excused(dayStatus(d))

    /** Routines connues, injectées de l'extérieur : servent à calculer les
     *  jours de repos (aucune activité programmée). */
    @Volatile
    var routines: List<Routine> = emptyList()

    /**
     * Le programme [programId] est-il censé être travaillé à la date [d] ?
     *
     * Un programme « à vie » ([programId] nul) ou inconnu l'est tous les jours.
     * Sinon, une utilisation couvrant la date décide ; à défaut, il faut que la
     * date soit dans sa période, puis qu'il soit le programme de l'alternance
     * pour cette semaine/ce mois, ou, hors alternance, qu'il ne soit pas en pause.
     */
    fun inForce(programId: String?, d: LocalDate, s: Snapshot = current.value): Boolean {
        if (programId == null) return true
        val p = s.programs.firstOrNull { it.id == programId } ?: return true
        // Une utilisation de programme donnée pour cette date prime sur tout
        // (les utilisations les plus récentes gagnent).
        useOn(d, s)?.let { return programId == it.programId }
        // The use check comes before the date window, so an explicit use can select a program
        // outside its own period.
        if (!Programs.within(p, d)) return false
        // A finished program counts as in force throughout its period and skips both the rotation
        // and the pause list.
        if (p.status == ProgramStatus.DONE) return true
        // Le rythme d'alternance prime sur la mise en pause manuelle.
        val rot = s.plan.rotation.filter { id ->
            s.programs.any { it.id == id && it.status == ProgramStatus.ACTIVE }
        }
        // The rotation applies only with at least two ACTIVE members. Otherwise, and for programs
        // outside it, only the pause list decides.
        if (rot.size < 2 || programId !in rot) return !s.plan.paused.contains(programId)
        return rotationAt(s.plan, rot, d) == programId
    }

    /**
     * Une date couverte par au moins un programme en vigueur ? (Les « jours hors
     * programme » — entre deux programmes — ne le sont pas.) Sans aucun
     * programme, tout est couvert (la période est libre).
     */
    fun covers(d: LocalDate, s: Snapshot = current.value): Boolean =
        s.programs.isEmpty() || s.programs.any { inForce(it.id, d, s) }

    /**
     * Jour de repos : AUCUNE routine programmée ce jour de la semaine par un
     * programme en vigueur. Les jours non couverts et les jours excusés n'en
     * sont pas ; sans aucune routine, aucun jour n'en est un.
     */
    fun restDay(d: LocalDate, s: Snapshot = current.value, rs: List<Routine> = routines): Boolean =
        rs.isNotEmpty() && covers(d, s) && !excusedDay(d) &&
            rs.none { r ->
                r.days.isNotEmpty() && d.dayOfWeek.value in r.days && inForce(r.programId, d, s)
            }

    /**
     * Faut-il AFFICHER la routine [r] ? Non si elle appartient à un programme
     * terminé. Les routines perso ([programId] nul) passent toujours.
     */
    fun shown(r: Routine, s: Snapshot = current.value): Boolean {
        if (r.programId == null) return true
        val p = s.programs.firstOrNull { it.id == r.programId }
        // A program id that matches no program still shows the routine.
        return p?.status != ProgramStatus.DONE
    }

    /** Date de début d'un programme d'après sa période (null si le programme
     *  est nul ou inconnu). */
    fun programStart(programId: String?, s: Snapshot = current.value): LocalDate? {
        if (programId == null) return null
        return s.programs.firstOrNull { it.id == programId }?.let { Programs.span(it).first }
    }

    /** Utilisation en vigueur à [d] (la plus récente si plusieurs se
     *  chevauchent), SI son programme existe encore et est en cours. */
    fun useOn(d: LocalDate, s: Snapshot = current.value): ProgramUse? =
        s.plan.uses.asReversed().firstOrNull { u ->
            u.covers(d) && s.programs.any { it.id == u.programId && it.status == ProgramStatus.ACTIVE }
        }

    /**
     * Ajoute une utilisation [programId] sur [from]..[to] (null = à durée
     * indéterminée). Les utilisations précédentes qui chevauchent l'intervalle
     * sont tronquées ou retirées ; celles dont le début est illisible sont
     * retirées.
     */
    fun withUse(plan: ProgramPlan, programId: String, from: LocalDate, to: LocalDate?): ProgramPlan {
        val out = mutableListOf<ProgramUse>()
        plan.uses.forEach { u ->
            val uf = runCatching { u.fromDate() }.getOrNull() ?: return@forEach
            val ut = u.toDate()
            // Both bounds are inclusive, and a null end means open-ended on that side.
            val overlaps = (to == null || !uf.isAfter(to)) && (ut == null || !ut.isBefore(from))
            if (!overlaps) { out.add(u); return@forEach }
            // This keeps the part before the new use, ending the day before from. A use spanning
            // the whole new range keeps both this head and the tail below.
            if (uf.isBefore(from)) out.add(u.copy(to = from.minusDays(1).toString()))
            if (to != null && (ut == null || ut.isAfter(to))) out.add(u.copy(from = to.plusDays(1).toString()))
        }
        // Appended last so that useOn finds it before any older use.
        out.add(ProgramUse(programId, from.toString(), to?.toString()))
        return plan.copy(uses = out)
    }

    /**
     * Ferme à la veille de [today] les utilisations de [programId] encore en
     * cours ; celles déjà terminées restent, celles qui commencent à partir
     * d'aujourd'hui (utilisation future annulée) ou au début illisible sont
     * retirées.
     */
    fun stopUse(plan: ProgramPlan, programId: String, today: LocalDate): ProgramPlan {
        val uses = plan.uses.mapNotNull { u ->
            if (u.programId != programId) return@mapNotNull u
            val f = runCatching { u.fromDate() }.getOrNull() ?: return@mapNotNull null
            // A use starting today or later has not begun, so it is dropped instead of closed.
            if (!f.isBefore(today)) return@mapNotNull null
            val t = u.toDate()
            // Uses already ended before today stay unchanged, and ongoing ones end yesterday.
            if (t != null && t.isBefore(today)) u else u.copy(to = today.minusDays(1).toString())
        }
        return plan.copy(uses = uses)
    }

    /**
     * Returns null only for an empty rotation. Each period is a fixed-size block of weeks or
     * months counted from the anchor, and blocks cycle through rot in order.
     */
    fun rotationAt(plan: ProgramPlan, rot: List<String>, d: LocalDate): String? {
        if (rot.isEmpty()) return null
        // Ancrage de la rotation : l'ancre du plan si elle est lisible, sinon
        // une date fixe (1er janvier 1970).
        val anchor = plan.anchor?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: LocalDate.of(1970, 1, 1)
        // Clamped so that a zero or negative every cannot cause a division by zero.
        val every = plan.every.coerceAtLeast(1)
        val periods = when (plan.period) {
            RotationPeriod.WEEK -> {
                // Both ends are moved to their Monday, so any day inside the same calendar week
                // gives the same count. For example, 3 weeks after the anchor with every = 2 gives
                // period 1.
                val weeks = ChronoUnit.DAYS.between(
                    anchor.with(DayOfWeek.MONDAY), d.with(DayOfWeek.MONDAY)) / 7
                Math.floorDiv(weeks, every.toLong())
            }
            RotationPeriod.MONTH ->
                Math.floorDiv(
                    ChronoUnit.MONTHS.between(
                        anchor.withDayOfMonth(1), d.withDayOfMonth(1)),
                    every.toLong(),
                )
        }
        // floorMod, like floorDiv above, keeps dates before the anchor in range. For example,
        // weeks = -1 and every = 2 give period -1, and with 3 programs the index is 2, not -1.
        val idx = Math.floorMod(periods, rot.size.toLong()).toInt()
        return rot[idx]
    }

    /**
     * Programmes en cours et en vigueur à la date [d].
     */
    fun inForceOn(d: LocalDate, s: Snapshot = current.value): List<SportProgram> =
        s.programs.filter { it.status == ProgramStatus.ACTIVE && inForce(it.id, d, s) }

    /**
     * Libellé de statut pour [p] à la date [d] : terminé, excusé, utilisation
     * en cours, utilisation prévue, alternance, en pause ou en cours.
     */
    fun statusLabel(p: SportProgram, d: LocalDate, s: Snapshot = current.value): String {
        if (p.status == ProgramStatus.DONE) return "Inactif"
        // An excused day outranks every use, rotation or pause state.
        dayStatus(d)?.let { if (MissedSessions.excused(it)) return "En pause (statut : ${it.label.lowercase()})" }
        // Utilisation explicite couvrant le jour (la plus récente) : prime sur
        // tout — c'est la décision de l'utilisateur pour ces dates.
        useOn(d, s)?.let { u ->
            val end = u.toDate()
            val until = if (end != null) " jusqu'au ${end.dayOfMonth}/${end.monthValue}" else ""
            return (if (u.programId == p.id) "Utilisé" else "Remplacé") + until
        }
        // Utilisation(s) future(s) de ce programme : annoncer la plus proche.
        val myUses = s.plan.uses.filter { it.programId == p.id }
        // Uses with an unreadable start are ignored here.
        val myFuture = myUses.mapNotNull { runCatching { it.fromDate() }.getOrNull() }
            .filter { it.isAfter(d) }
        myFuture.minOrNull()?.let { return "Prévu à partir du ${it.dayOfMonth}/${it.monthValue}" }
        // Alternance : dès deux programmes actifs dans la rotation.
        val rot = s.plan.rotation.filter { id ->
            s.programs.any { it.id == id && it.status == ProgramStatus.ACTIVE }
        }
        val inRotation = rot.size >= 2 && p.id in rot
        when {
            inRotation -> {
                val period = s.plan.period.label
                val state = if (inForce(p.id, d, s)) {
                    "En alternance · " + if (period == "mois") "ce mois-ci" else "cette semaine"
                } else {
                    // Hors de son tour : annoncer son prochain tour, s'il y en
                    // a un dans l'horizon.
                    val next = nextTurn(p, d, s)
                    // With no in-force date within the horizon, soon is empty and "plus tard" is
                    // shown.
                    val soon = next?.let { "à partir du ${it.dayOfMonth}/${it.monthValue}" }.orEmpty()
                    "En alternance · " + soon.ifBlank { "plus tard" }
                }
                return state
            }
            // Hors rotation : en cours ou en pause.
            else -> {}
        }
        return if (p.id in s.plan.paused) "En pause" else "En cours"
    }

    /** Prochaine date (dans les 400 jours suivants) à laquelle ce programme
     *  est en vigueur : après un jour off-programme, par exemple. */
    fun nextTurn(p: SportProgram, from: LocalDate, s: Snapshot = current.value): LocalDate? =
        generateSequence(from.plusDays(1)) { it.plusDays(1) }
            .take(400)
            .firstOrNull { inForce(p.id, it, s) }

    fun describe(plan: ProgramPlan, programs: List<SportProgram>): String {
        val names = plan.rotation.mapNotNull { id ->
            programs.firstOrNull { it.id == id && it.status == ProgramStatus.ACTIVE }?.name
        }
        // Only ACTIVE programs count, so a rotation with fewer than two of them falls back to
        // manual choice.
        if (names.size < 2) return "Choix manuel : chaque programme est en cours ou en pause"
        val every = plan.every.coerceAtLeast(1)
        val cadence = when (plan.period) {
            RotationPeriod.WEEK -> if (every == 1) "chaque semaine" else "toutes les $every semaines"
            RotationPeriod.MONTH -> if (every == 1) "chaque mois" else "tous les $every mois"
        }
        return "Alternance $cadence : " + names.joinToString(" → ")
    }
}
