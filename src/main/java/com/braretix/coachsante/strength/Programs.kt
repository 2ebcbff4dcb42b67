package com.braretix.coachsante.strength

import com.braretix.coachsante.sport.Sport
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Logique pure des **programmes sportifs** (aviron, tennis, football...) : dates, semaines,
 * phases, sports et libellés d'un programme, appelés par les écrans plutôt que de recalculer
 * les dates et les semaines partout.
 */
object Programs {

    /**
     * Préfixe d'un sport libre saisi par l'utilisateur dans la forme de stockage d'un programme
     * ("CUSTOM:Escrime").
     */
    const val CUSTOM = "CUSTOM:"

    /**
     * Sports proposés quand on crée / modifie un programme : Musculation en tête (clé "STRENGTH"),
     * puis tout le catalogue [Sport] sauf la famille [Sport.WALK] et OTHER.
     */
    val SPORT_CHOICES: List<Pair<String, String>> =
        listOf("STRENGTH" to "Musculation") +
            Sport.entries
                .filter {
                    it.family != Sport.WALK && it != Sport.OTHER
                }
                .map { it.name to it.label }

    /** Date de départ du programme ("activé/commencé le ..."), ou null si aucune n'est donnée. */
    fun start(p: SportProgram): LocalDate? = p.startDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    /** Date de fin du programme (dernier jour inclus), déduite de départ + durée. Null si non définie. */
    fun end(p: SportProgram): LocalDate? {
        val s = start(p) ?: return null
        // A missing, zero or negative week count means the program has no end.
        val w = p.weeks?.takeIf { it > 0 } ?: return null
        // The last day is included. Example: a Monday start over 8 weeks ends on the Sunday 55
        // days later.
        return s.plusWeeks(w.toLong()).minusDays(1)
    }

    /**
     * Période du programme : départ (ou, à défaut, date de création) et fin. Pour un programme
     * CLOS, la fin est la date posée à la clôture, sinon la fin prévue, sinon le départ ; les
     * autres programmes n'ont pas de fin.
     */
    fun span(p: SportProgram): Pair<LocalDate?, LocalDate?> {
        val start = start(p) ?: p.createdOn?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val end = if (p.status == ProgramStatus.DONE) {
            val closed = p.endedOn?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            // Fallback order: the closing date, then the planned end, then the start (a one-day
            // span).
            closed ?: end(p) ?: start
        } else {
            null
        }
        return start to end
    }

    /**
     * A date counts when it falls within the span, ends included. Without a start, any date up to
     * the end counts. A finished program with no date at all never counts.
     */
    fun within(p: SportProgram, d: LocalDate): Boolean {
        val (start, end) = span(p)
        if (p.status == ProgramStatus.DONE && end == null) return false
        if (start != null && d.isBefore(start)) return false
        if (end != null && d.isAfter(end)) return false
        return true
    }

    /**
     * Numéro de semaine dans le programme (1 = première semaine, calée sur [SportProgram.startDate]).
     * Null si la date est antérieure au départ (ou si la date de départ est inconnue).
     */
    fun weekOf(p: SportProgram, date: LocalDate): Int? {
        val s = start(p) ?: return null
        if (date.isBefore(s)) return null
        // Weeks run in 7-day blocks from the start. Days 0 to 6 give week 1, and day 15 gives 15/7
        // + 1 = week 3.
        return (ChronoUnit.DAYS.between(s, date) / 7).toInt() + 1
    }

    /** Phase en cours à une semaine donnée, ou null si la semaine est hors phases (ou date antérieure au départ). */
    fun phaseOf(p: SportProgram, week: Int?): ProgramPhase? =
        week?.let { w -> p.phases.firstOrNull { w in it.fromWeek..it.toWeek } }

    /** Les séances rattachées à ce programme ([Routine.programId] == [p.id]). */
    fun routines(p: SportProgram, all: List<Routine>): List<Routine> = all.filter { it.programId == p.id }

    /** Libellés de sport présents dans les séances du programme (dédoublonnés, dans l'ordre d'apparition). */
    fun sports(routines: List<Routine>): List<String> = routines.map { sportLabel(it) }.distinct()

    /**
     * Libellé lisible d'une clé de sport stockée sur un programme ou une séance. Résout une clé
     * de [SPORT_CHOICES] par son label, puis un nom d'enum [Sport] ; "CUSTOM:" donne son nom
     * libre ; une valeur inconnue s'affiche telle quelle.
     */
    fun sportName(key: String): String = when {
        // The custom prefix is tested first, so a free name never resolves to a catalogue label.
        // "CUSTOM:" alone gives an empty label.
        key.startsWith(CUSTOM) -> key.removePrefix(CUSTOM)
        // 1. une clé présente dans les choix (musculation comprise) donne son label
        SPORT_CHOICES.firstOrNull { it.first == key } != null ->
            SPORT_CHOICES.first { it.first == key }.second
        // 2. sinon un nom d'enum du catalogue tout entier, y compris les sports absents des choix
        Sport.entries.find { it.name == key } != null -> Sport.entries.find { it.name == key }!!.label
        // 3. clé inconnue : affichée telle quelle
        else -> key
    }

    /** Clé de stockage d'un sport libre saisi par l'utilisateur, avec une majuscule initiale. */
    fun customSport(name: String): String {
        val clean = name.trim()
        // A blank name gives the bare prefix, which shows as an empty label.
        return CUSTOM + clean.replaceFirstChar { it.uppercase() }
    }

    /**
     * Sports du programme : ceux qu'il déclare, sinon ce qui apparaît dans ses séances.
     * [SportProgram.sports] reste vide sur les programmes qui n'en déclarent pas.
     */
    fun sportsOf(p: SportProgram, routines: List<Routine>): List<String> {
        val declared = p.sports.map { sportName(it) }
        // Declared sports replace the routines entirely; the routines are only used when nothing
        // is declared.
        return declared.ifEmpty { sports(routines(p, routines)) }
    }

    /**
     * Libellé de la discipline d'une séance. Priorité : le sport posé explicitement sur la
     * séance ([Routine.sport]), sauf la clé de musculation. À défaut, repli sur [RoutineKind] :
     * "Musculation" ou "Cardio".
     */
    fun sportLabel(r: Routine): String =
        r.sport?.takeIf { it != "STRENGTH" }?.let { sportName(it) }
            ?: if (r.kind == RoutineKind.STRENGTH) "Musculation" else "Cardio"

    /**
     * Avancement à une date donnée : « Inactif » pour un programme terminé ; s'il est en vigueur
     * ce jour-là (hors jour excusé), la semaine dans le programme et la phase en cours
     * ("Semaine 3 sur 8 · Volume"), ou avant le départ la date de début ; sinon le statut
     * donné par [ProgramSchedule.statusLabel].
     */
    fun progressLabel(p: SportProgram, today: LocalDate): String = when {
        // A finished program is checked before the schedule, so it never shows a week.
        p.status == ProgramStatus.DONE -> "Inactif"
        ProgramSchedule.inForce(p.id, today) && !ProgramSchedule.excusedDay(today) -> {
            val w = weekOf(p, today)
            if (w == null) {
                // Day and month have no zero padding, for example "Commence le 5/3".
                start(p)?.let { s -> "Commence le ${s.dayOfMonth}/${s.monthValue}" } ?: "Sans date de début"
            } else {
                val total = p.weeks?.takeIf { it > 0 }
                val phase = phaseOf(p, w)?.name
                // Past the planned duration, the week number is replaced and the phase is still
                // appended.
                val weekText = if (total != null && w > total) {
                    "Durée prévue terminée (${total} semaines)"
                } else {
                    total?.let { "Semaine $w sur $it" } ?: ("Semaine $w")
                }
                weekText + (phase?.let { " · $it" } ?: "")
            }
        }
        else -> ProgramSchedule.statusLabel(p, today)
    }

    /**
     * Faits sur le programme destinés au coach : nom, objectif, départ et durée, semaine et
     * phase du jour, phases prévues, séances rattachées ([routines]) et consignes.
     */
    fun facts(p: SportProgram, routines: List<Routine>, today: LocalDate): List<String> {
        val week = weekOf(p, today)
        val phase = phaseOf(p, week)
        val mine = routines(p, routines)
        return buildList {
            add(
                "Programme sportif en cours : « ${p.name} »" +
                    (p.goal.takeIf { it.isNotBlank() }?.let { ", objectif : $it" } ?: "") +
                    (start(p)?.let { ", commencé le $it" } ?: "") +
                    (p.weeks?.takeIf { it > 0 }?.let { ", sur $it semaines" } ?: ", sans durée fixée") + ".",
            )
            if (week != null) {
                val f = phase?.focus?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
                val ph = phase?.let { ", phase « ${it.name} »$f" }.orEmpty()
                add(
                    "Aujourd'hui : semaine $week du programme$ph." +
                        " Adapte charges, volume et intensité à cette semaine et à cette phase.",
                )
            }
            p.phases.takeIf { it.isNotEmpty() }?.let { phases ->
                add(
                    "Phases : " + phases.joinToString("; ") {
                        val fo = it.focus.takeIf { f -> f.isNotBlank() }?.let { f -> " ($f)" }.orEmpty()
                        "semaines ${it.fromWeek}-${it.toWeek} ${it.name}$fo"
                    } + ".",
                )
            }
            val seq = mine.joinToString("; ") { factsLine(it) }
            add("Séances du programme : " + seq.ifBlank { "aucune pour l'instant" } + ".")
            p.notes.takeIf { it.isNotBlank() }?.let { add("Consignes du programme : $it") }
        }
    }

    // Ligne d'une séance : nom, discipline et jours de la semaine (1 = lundi).
    private fun factsLine(r: Routine): String {
        // Days must be 1 to 7; any other value throws. Duplicates are repeated.
        val days = r.days.sorted().joinToString("/") { listOf("lun", "mar", "mer", "jeu", "ven", "sam", "dim")[it - 1] }
        return "${r.name} (${sportLabel(r)}, ${days.ifBlank { "sans jour fixe" }})"
    }
}
