/*
 * Lists every notification kind the user can switch off on its own, each with a title and an
 * explanatory subtitle. NotifPrefs stores the switched-off kinds as a set of these constants, and
 * NotifTheme.of sorts each one into a display theme. That mapping uses an exhaustive when without
 * an else branch, so any new constant must be added there or the code won't compile. The constant
 * count is the total that NotifTheme.summary reports.
 */
package com.braretix.coachsante.data.prefs

/** Types de notifications, chacune activable à part. */
enum class NotifKind(val label: String, val subtitle: String) {
    /**
     * Declaration order sets the order of kinds inside each list built by NotifTheme.groups, so
     * moving a constant reorders its group.
     */
    ILLNESS("Signes de maladie", "Quand plusieurs marqueurs de la nuit s'écartent ensemble de ta normale (une fois par jour au plus)"),
    MORNING("Le matin, après la nuit", "Récupération, effort visé et séance conseillée"),
    EVENING("Le soir, avant de dormir", "Heure de coucher conseillée, environ 45 min avant"),
    WORKOUT("Après une séance", "Charge, effort atteint face à la cible, récupération estimée"),
    AI_REPLY("Réponse d'Halyn", "Quand Halyn a fini de te répondre et que tu n'es plus dans la conversation"),
    SESSION_REMINDER("Rappel de séance", "Séance prévue pas encore faite : vers 17 h 30, jamais après 20 h 30"),
    UNUSUAL("Cœur qui s'emballe", "Ton cœur bat vite alors que tu ne bouges pas, au moins 10 min (2 fois par jour au plus)"),
    NIGHT_HEART("Cœur agité la nuit", "Après minuit, cœur rapide sans bouger alors que le suivi de nuit est éteint (une fois par nuit)"),
    ENERGY_LOW("Énergie basse", "Quand ta banque d'énergie passe sous 25 % dans la journée (une fois par jour)"),
    /**
     * NotifTheme files this kind under SLEEP, next to the bedtime and wake kinds, not under
     * HEART_HEALTH.
     */
    LATE_COFFEE("Dernier café", "Vers 14 h après une nuit courte (jamais si tu as mis « toujours non » à la caféine)"),
    BEST_RECOVERY("Belle nuit", "Quand ta récupération bat ton record des 30 derniers jours"),
    WAKE_GOAL("Objectif de réveil", "Le matin où ton réveil avance (ou reste à la même heure), et quand l'objectif est atteint"),
    BEDTIME_STREAK("Série de couchers à l'heure", "5, 10, 21 et 30 soirs de suite au lit à l'heure conseillée"),
    SLEEP_DEBT("Dette de sommeil", "Le vendredi, si la semaine cumule plus de 3 h de sommeil en retard"),
    LATE_SCREEN("Écran tard le soir", "Après ton heure de coucher ou minuit, 15 min sur la même app (2 fois par nuit au plus)"),
    JOURNAL("Journal du soir", "À partir de 22 h, si le journal du jour n'est pas rempli"),
    SLEEPLESS("Nuit sans sommeil", "Entre 4 h et 10 h, si aucune nuit n'est arrivée depuis la veille au soir (sans son)"),
    /**
     * The constant only holds these texts, so the once-per-episode limit in the subtitle is not
     * applied here.
     */
    MED_REMINDER("Rappel de tes médicaments « au besoin »", "Insomnie, cœur qui s'emballe au repos, tension haute : si ton dossier de santé contient un médicament noté pour ces moments-là, Halyn te le rappelle par son nom (une fois par épisode)"),
    WATCH_DATA("Données de la montre", "30 min après une séance sans données de la montre"),
    /**
     * TRAVEL is the only kind mapped to OTHER, so removing it leaves that theme empty and groups()
     * drops it.
     */
    TRAVEL("Voyages et fuseaux", "Nouveau fuseau horaire détecté, retour de voyage"),
    /**
     * This is the 21st constant, which gives the total in summary(), e.g. "18 sur 21 activées"
     * when three kinds are off.
     */
    MORPHO("Analyse morphologique", "Un mois après ta dernière analyse, pour refaire tes photos et voir ton évolution");
}
