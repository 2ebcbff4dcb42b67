/*
 * Turns a work profile, its schedule weeks, overtime entries and journal logs into French fact
 * sentences, and filters the job list for search. `facts` is the main entry point. It calls
 * `dayOf` for each day of the current calendar week, formats slots with `dayLine`, and for
 * profiles with no schedule it calls `logFacts`, which runs `logFactsCmp` twice. `weekToAsk`
 * decides which variable week to prompt for. Dates are matched and compared as
 * `LocalDate.toString()` ISO strings, so stored week Mondays and log dates must use that
 * yyyy-MM-dd form for equality and lexical ordering to hold.
 */
package com.braretix.coachsante.data.prefs

import java.text.Normalizer
import java.time.DayOfWeek
import java.time.LocalDate

// Helpers métier purs, sans android.*.
object Work {
    /**
     * Indexed by `day - 1`, where `day` follows ISO numbering 1 = Monday … 7 = Sunday; a value
     * outside 1..7 makes `dayLine` throw.
     */
    private val dayNames = listOf("lun", "mar", "mer", "jeu", "ven", "sam", "dim")

    // Métiers proposés à la recherche. [libellé to activité par défaut]
    val JOBS: List<Pair<String, WorkActivity>> = listOf(
        "Infirmier·e" to WorkActivity.MOVING, "Aide-soignant·e" to WorkActivity.PHYSICAL,
        "Médecin" to WorkActivity.MOVING, "Pharmacien·ne" to WorkActivity.STANDING,
        "Kinésithérapeute" to WorkActivity.MOVING, "Sage-femme" to WorkActivity.MOVING,
        "Ambulancier·e" to WorkActivity.PHYSICAL, "Auxiliaire de vie" to WorkActivity.MOVING,
        "Enseignant·e" to WorkActivity.MOVING, "Éducateur·rice" to WorkActivity.MOVING,
        "Animateur·rice" to WorkActivity.MOVING, "Étudiant·e" to WorkActivity.SEATED,
        "Développeur·se" to WorkActivity.SEATED, "Ingénieur·e" to WorkActivity.SEATED,
        "Comptable" to WorkActivity.SEATED, "Assistant·e administratif·ve" to WorkActivity.SEATED,
        "Commercial·e" to WorkActivity.SEATED, "Chef·fe de projet" to WorkActivity.SEATED,
        "Juriste / avocat·e" to WorkActivity.SEATED, "Graphiste / designer" to WorkActivity.SEATED,
        "Téléconseiller·ère" to WorkActivity.SEATED, "Dirigeant·e / entrepreneur·e" to WorkActivity.SEATED,
        "Fonctionnaire de bureau" to WorkActivity.SEATED, "Banquier·ère / conseiller·ère" to WorkActivity.SEATED,
        "Vendeur·se" to WorkActivity.STANDING, "Caissier·ère" to WorkActivity.STANDING,
        "Hôte·sse d'accueil" to WorkActivity.STANDING, "Coiffeur·se" to WorkActivity.STANDING,
        "Esthéticien·ne" to WorkActivity.STANDING, "Laborantin·e" to WorkActivity.STANDING,
        "Opérateur·rice de production" to WorkActivity.STANDING,
        "Serveur·se" to WorkActivity.MOVING, "Cuisinier·ère" to WorkActivity.MOVING,
        "Barman / barmaid" to WorkActivity.MOVING, "Boulanger·ère" to WorkActivity.PHYSICAL,
        "Boucher·ère" to WorkActivity.PHYSICAL, "Agent·e d'entretien" to WorkActivity.MOVING,
        "Agent·e de sécurité" to WorkActivity.STANDING, "Policier·ère / gendarme" to WorkActivity.MOVING,
        "Pompier·ère" to WorkActivity.PHYSICAL, "Militaire" to WorkActivity.PHYSICAL,
        "Facteur·rice / livreur·se" to WorkActivity.PHYSICAL, "Chauffeur·se / routier·ère" to WorkActivity.SEATED, "Chauffeur VTC / taxi" to WorkActivity.SEATED, "Pilote / personnel navigant" to WorkActivity.STANDING,
        "Maçon·ne / ouvrier·ère du BTP" to WorkActivity.PHYSICAL, "Électricien·ne" to WorkActivity.PHYSICAL,
        "Plombier·ère" to WorkActivity.PHYSICAL, "Menuisier·ère" to WorkActivity.PHYSICAL,
        "Peintre en bâtiment" to WorkActivity.PHYSICAL, "Mécanicien·ne" to WorkActivity.PHYSICAL,
        "Magasinier·ère / préparateur·rice de commandes" to WorkActivity.PHYSICAL, "Cariste" to WorkActivity.STANDING,
        "Agriculteur·rice" to WorkActivity.PHYSICAL, "Jardinier·ère / paysagiste" to WorkActivity.PHYSICAL,
        "Coach sportif·ve" to WorkActivity.PHYSICAL, "Sportif·ve professionnel·le" to WorkActivity.PHYSICAL,
        "Artiste / musicien·ne" to WorkActivity.STANDING, "Journaliste" to WorkActivity.SEATED, "Closer / setter (vente à distance)" to WorkActivity.SEATED, "Créateur·rice de contenu" to WorkActivity.SEATED,
        "Parent au foyer" to WorkActivity.MOVING, "Retraité·e" to WorkActivity.MOVING,
    )

    /**
     * Adjusts within the ISO Monday–Sunday week, so a Sunday maps to the Monday six days earlier,
     * not the following one.
     */
    fun monday(d: LocalDate): LocalDate = d.with(DayOfWeek.MONDAY)  // lun=1 … dim=7

    /** Créneau de la date [d] selon le profil (fixe → jour ; variable → semaine de d). */
    fun dayOf(p: WorkProfile, weeks: List<WorkWeek>, d: LocalDate): WorkDay? {
        val dow = d.dayOfWeek.value
        // Variable profiles look for the week whose Monday string equals this date's Monday, then
        // for the entry with the same weekday. A missing week or day gives null, and `weeks` is
        // ignored for fixed profiles.
        return if (p.variable) weeks.firstOrNull { it.monday == monday(d).toString() }?.days?.firstOrNull { it.day == dow }
        else p.fixed.firstOrNull { it.day == dow }
    }

    /** Lundi de la semaine à demander, ou null. Variable : dimanche dès 17 h → semaine suivante, sinon
     *  semaine courante ; demandée seulement si elle n'est pas encore saisie. Ne demande jamais si aucun métier. */
    fun weekToAsk(p: WorkProfile, weeks: List<WorkWeek>, today: LocalDate, hour: Int): LocalDate? {
        // Fixed schedules and profiles without a job never prompt.
        if (!p.variable || p.job == null) return null
        // On Sunday at hour 17 or later the target is next Monday (seven days after this week's
        // Monday). On Sunday at 16 it is still the current week's Monday, six days back.
        val target = if (today.dayOfWeek == DayOfWeek.SUNDAY && hour >= 17) monday(today).plusWeeks(1) else monday(today)
        // Once a week with that Monday is saved, this returns null and the prompt stops.
        return if (weeks.none { it.monday == target.toString() }) target else null
    }

    // Minutes depuis minuit → « HH:MM ».
    private fun clock(m: Int): String = "%02d:%02d".format((m / 60) % 24, m % 60)

    /** Bilan des journées notées au journal : 7 derniers jours, aujourd'hui, puis comparaison du sommeil et
     *  de la récupération après les journées tardives ou longues. Message d'attente si le journal est vide,
     *  null si rien à dire. */
    fun logFacts(logs: List<WorkLog>, today: java.time.LocalDate,
                 sleepAfter: (java.time.LocalDate) -> Int?, recoveryAfter: (java.time.LocalDate) -> Int?): String? {
        val hi = today.toString()
        // ISO strings compare chronologically, so this keeps dates from today minus 7 through
        // today inclusive, up to eight distinct dates.
        val weeklog = logs.filter { it.date >= today.minusDays(7).toString() && it.date <= hi }
        // A nonempty log list whose entries all fall outside the window skips this check and goes
        // on to the other sections.
        if (logs.isEmpty()) return "Journées de travail pas encore notées au journal."
        val sb = StringBuilder()
        // Each entry shows its date, the lowercased hours label or "durée non notée", and the end
        // label when one exists.
        if (weeklog.isNotEmpty()) sb.append("Travail des 7 derniers jours : " +
            weeklog.joinToString(", ") { "${it.date} ${WorkLog.hoursLabel(it.hours)?.lowercase() ?: "durée non notée"}" +
                (WorkLog.endLabel(it.end)?.let { e -> ", fini ${e.lowercase()}" } ?: "") } + ". ")
        // Only the first log dated today is used; later duplicates are ignored.
        logs.firstOrNull { it.date == hi }?.let { td ->
            sb.append("Aujourd'hui : ${WorkLog.hoursLabel(td.hours)?.lowercase() ?: "?"}" +
                (WorkLog.endLabel(td.end)?.let { e -> ", fini ${e.lowercase()}" } ?: "") + ". ")
        }
        // Late days are compared first, then long days. Each adds a sentence only when it has
        // enough data.
        logFactsCmp(logs, sleepAfter, recoveryAfter, sb, "finies après 22 h") { it.late }
        logFactsCmp(logs, sleepAfter, recoveryAfter, sb, "de plus de 8 h") { it.long }
        // Trimming drops the trailing space; if nothing was appended, the result is null.
        return sb.toString().trim().takeIf { it.isNotEmpty() }
    }

    /** Moyennes après les journées choisies par [pick] contre les autres jours (au moins 3 valeurs de chaque côté). */
    private fun logFactsCmp(logs: List<WorkLog>, sleepAfter: (java.time.LocalDate) -> Int?,
                            recoveryAfter: (java.time.LocalDate) -> Int?, sb: StringBuilder,
                            label: String, pick: (WorkLog) -> Boolean) {
        // Exclut les jours non travaillés, qui tireraient la moyenne "autres".
        val w = logs.filter { it.worked }.mapNotNull { l -> runCatching { java.time.LocalDate.parse(l.date) }.getOrNull()?.let { it to l } }
        // Only worked days with parseable dates are kept, and unparseable dates are silently
        // dropped before the split.
        val (hard, rest) = w.partition { pick(it.second) }
        // Callbacks returning null are skipped, so each side's count can be smaller than its
        // number of days.
        val hS = hard.mapNotNull { sleepAfter(it.first) }; val rS = rest.mapNotNull { sleepAfter(it.first) }
        val hR = hard.mapNotNull { recoveryAfter(it.first) }; val rR = rest.mapNotNull { recoveryAfter(it.first) }
        // Both sides need at least three values, and averages are truncated by `toInt`. Sleep is
        // read as minutes: late-day sleeps 420, 430 and 440 average 430, giving "7 h 10".
        val bits = listOfNotNull(
            if (hS.size >= 3 && rS.size >= 3) { val a = hS.average().toInt(); val b = rS.average().toInt()
                "sommeil ${a / 60} h ${"%02d".format(a % 60)} contre ${b / 60} h ${"%02d".format(b % 60)}" } else null,
            if (hR.size >= 3 && rR.size >= 3) "récupération ${hR.average().toInt()} % contre ${rR.average().toInt()} %" else null)
        // No sentence is added when neither sleep nor recovery reached the threshold.
        if (bits.isNotEmpty()) sb.append("Après les journées $label : ${bits.joinToString(", ")} les autres jours. ")
    }

    /**
     * Produces e.g. "lun 08:00–16:30 (nuit)". `clock` wraps hours modulo 24, so an end of 1500
     * minutes prints as "01:00".
     */
    fun dayLine(w: WorkDay): String { val n = dayNames[w.day - 1]; return "$n ${clock(w.start)}–${clock(w.end)}" + if (w.night) " (nuit)" else "" }

    /** Faits structurés (métier, horaires, aujourd'hui, heures sup des 14 derniers jours, bilan du journal).
     *  Vide si rien n'est renseigné. */
    fun facts(p: WorkProfile, weeks: List<WorkWeek>, overtime: List<Overtime>, today: java.time.LocalDate,
              logs: List<WorkLog> = emptyList(), sleepAfter: (java.time.LocalDate) -> Int? = { null },
              recoveryAfter: (java.time.LocalDate) -> Int? = { null }): List<String> {
        // With nothing filled in, an empty list lets the caller skip the whole section.
        if (p.job == null && p.activity == null && p.fixed.isEmpty() && weeks.isEmpty() && logs.isEmpty()) return emptyList()
        val out = mutableListOf<String>()
        out += buildString {
            append("Métier : ${p.job ?: "non précisé"}")
            WorkActivity.of(p.activity)?.let { append(" (${it.label.lowercase()})") }
            // `none` is tested before `variable`, so a profile with both set is described as
            // having no schedule.
            append(". Horaires ${if (p.none) "inexistants (à son compte : journées très variables, notées au journal)" else if (p.variable) "variables, notés chaque semaine" else "fixes"}.")
        }
        // The journal summary is added only for profiles without a schedule.
        if (p.none) logFacts(logs, today, sleepAfter, recoveryAfter)?.let { out += it }
        // Planning de la semaine civile (lun→dim) + total.
        val m = monday(today); val week = (0..6).mapNotNull { dayOf(p, weeks, m.plusDays(it.toLong())) }
        // The total uses integer division: two 500-minute days make 1000 / 60 = 16 h, and the
        // remainder is dropped.
        if (week.isNotEmpty()) out += "Horaires de travail cette semaine : ${week.joinToString(", ") { dayLine(it) }} (${week.sumOf { it.minutes } / 60} h au total)."
        else if (p.variable) out += "Horaires de cette semaine pas encore notés."
        val td = dayOf(p, weeks, today)
        // "No work planned" is stated only when the week has at least one slot; otherwise nothing
        // is said about today.
        if (td != null) out += "Aujourd'hui : travail ${dayLine(td)}."
        else if (week.isNotEmpty()) out += "Aujourd'hui : pas de travail prévu."
        // Heures supplémentaires des 14 derniers jours.
        val rw = overtime.filter { it.date >= today.minusDays(14).toString() }
        // Only a lower bound is applied, so future-dated entries also appear. Ninety minutes
        // renders "+1 h30", 120 renders "+2 h", and a non-blank note is added in parentheses.
        if (rw.isNotEmpty()) out += "Heures sup des 14 derniers jours : " +
            rw.joinToString(", ") { "${it.date} +${it.minutes / 60} h${if (it.minutes % 60 > 0) "%02d".format(it.minutes % 60) else ""}" + if (it.note.isNotBlank()) " (${it.note})" else "" } +
            ". Tiens-en compte pour la fatigue, le sommeil et l'effort."
        return out
    }

    /** Normalise pour la recherche : sans accents, en minuscules, sans point médian. */
    private fun searchFold(t: String): String =
        Normalizer.normalize(t, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase().replace("·", "")
    /** Recherche sans accents dans la liste des métiers (vide = tous). */
    fun search(q: String): List<Pair<String, WorkActivity>> {
        // The trimmed query and each label are folded the same way, so "infirmiere" matches
        // "Infirmier·e". An empty or blank query returns the whole list.
        val f = searchFold(q.trim()); return if (f.isEmpty()) JOBS else JOBS.filter { searchFold(it.first).contains(f) }
    }
}
