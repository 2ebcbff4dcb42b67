/*
 * Catalogue of onboarding permissions, each with its title, the reason shown to the user, how it
 * is requested and its minimum API level; PermissionPlan filters these by API level and by its own
 * fixed order.
 */
package com.braretix.coachsante.onboarding

/** Les permissions de l'onboarding, avec la raison affichée à l'utilisateur.
 *  Trois sortes : Health Connect, permissions runtime (dialogue système) et
 *  pages de réglages système. */
enum class PermKind(
    val title: String,
    val why: String,
    val type: PermType,
    /** sous cette API, l'étape n'existe pas (non implémenté, pas « refusé ») */
    val minSdk: Int = 0,
) {
    /**
     * This is the only kind of type HEALTH_CONNECT, so PermissionPlan maps it to the shared
     * PermRequest.HealthConnect object instead of a per-kind request.
     */
    HEALTH_CONNECT(
        "Health Connect",
        "Lire les mesures de ta montre : sommeil, cœur, VFC, séances, pas, poids. Lecture seule, même app fermée et sur tout l'historique.",
        PermType.HEALTH_CONNECT,
    ),
    /**
     * minSdk is inclusive, so on API 32 applicable and next both drop this kind and it is never
     * requested.
     */
    NOTIFICATIONS(
        "Notifications",
        "Te prévenir quand ta nuit est analysée, avant de dormir et après une séance.",
        PermType.RUNTIME, minSdk = 33,
    ),
    ACTIVITY(
        "Activité physique",
        "Suivre ta nuit avec les capteurs de mouvement du téléphone posé sur le matelas.",
        PermType.RUNTIME, minSdk = 29,
    ),
    /**
     * No minSdk is given, so the default 0 keeps it applicable on every API level.
     */
    LOCATION(
        "Position approximative",
        "La météo du jour et le thème clair ou sombre selon le soleil. Ta ville seulement, jamais ton adresse.",
        PermType.RUNTIME,
    ),
    MICROPHONE(
        "Micro",
        "Dicter tes messages à Halyn et tes notes de séance, seulement quand tu touches le micro.",
        PermType.RUNTIME,
    ),
    CALENDAR(
        "Agenda",
        "Avancer ton réveil avant un rendez-vous tôt le matin, et ajouter à ton agenda ce qu'Halyn planifie.",
        PermType.RUNTIME,
    ),
    /**
     * SETTINGS kinds are requested one per call, after every pending runtime kind and Health
     * Connect, and this one only from API 31.
     */
    EXACT_ALARMS(
        "Alarmes exactes",
        "Faire sonner le réveil à la minute près, même en économie d'énergie.",
        PermType.SETTINGS, minSdk = 31,
    ),
    FULL_SCREEN(
        "Réveil plein écran",
        "Afficher le réveil par-dessus l'écran verrouillé quand il sonne.",
        PermType.SETTINGS, minSdk = 34,
    ),
    BATTERY(
        "Batterie sans restriction",
        "Laisser Halyn finir l'analyse de ta nuit et de tes séances quand l'app est fermée.",
        PermType.SETTINGS,
    ),
    SCREEN_TIME(
        "Temps d'écran",
        "Relier ton écran du soir à ton sommeil. Tout reste sur le téléphone.",
        PermType.SETTINGS,
    ),
    /**
     * Declaration order here differs from PermissionPlan's request order: applicable follows this
     * order, while next does not.
     */
    MUSIC(
        "Musique en séance",
        "Voir le titre en cours et piloter ta musique pendant une séance. Halyn ne lit aucune notification.",
        PermType.SETTINGS,
    ),
}
