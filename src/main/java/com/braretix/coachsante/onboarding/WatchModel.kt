/*
 * Describes each watch choice offered during onboarding: its label, link type, intermediary app,
 * per-signal support, explanatory note and setup steps. The support maps come from table() in
 * Watches.kt, whose seven positional Y/N/M arguments follow the WatchSignal order. Screens read
 * them through sends(), and for a MAYBE cell maybeNote() gives text specific to the watch. parse()
 * turns a stored enum name back into an entry, and asksModel marks the two catch-all entries.
 */
package com.braretix.coachsante.onboarding

/**
 * Un modèle de montre dans le catalogue de l'onboarding : comment elle se relie,
 * ce qu'elle envoie signal par signal, et les étapes à suivre.
 */
enum class WatchModel(
    val label: String,
    val link: WatchLink,
    val via: String,
    val support: Map<WatchSignal, Support>,
    val note: String,
    val steps: List<String>,
) {
    /**
     * Cells read sleep Y, HRV Y, resting HR Y, temperature M, SpO2 M, respiration Y, workouts Y.
     * The two M cells are exactly the signals that maybeNote() spells out by model. IPHONE is used
     * as the link by this entry alone.
     */
    APPLE(
        label = "Apple Watch",
        link = WatchLink.IPHONE,
        via = "L'app iPhone Halyn, puis le serveur Halyn",
        support = table(Y, Y, Y, M, M, Y, Y),
        note = "L'Apple Watch ne se relie qu'à un iPhone : l'app iPhone Halyn lit Santé et " +
            "envoie les mesures dans ton compte. Température au poignet à partir de la " +
            "Series 8 et de l'Ultra ; SpO2 selon le modèle et le pays d'achat.",
        steps = listOf(
            // Ce n'est PAS une synchronisation iPhone ↔ Android : l'iPhone
            // devient passerelle et c'est le serveur qui stocke. L'Android
            // reçoit.
            "Une Apple Watch se configure toujours avec un iPhone : installe Halyn sur " +
                "cet iPhone (le tien ou celui d'un proche) et connecte-toi avec le même " +
                "compte Halyn.",
            "Autorise l'accès à Santé sur l'iPhone, ouvre Halyn sur la montre, puis " +
                "active le lien Apple Watch ici.",
            "C'est tout : une fois la montre initialisée, tu peux éteindre l'iPhone. " +
                "Elle envoie elle-même ses mesures au serveur Halyn dès qu'elle est sur " +
                "un Wi-Fi, et ton téléphone Android les reçoit.",
        ),
    ),
    /**
     * Cells read Y, N, N, N, Y, N, Y, so sleep, SpO2 and workouts are yes and the other four are
     * no. SAMSUNG is used as the link by this entry alone.
     */
    SAMSUNG(
        label = "Samsung Galaxy Watch",
        link = WatchLink.SAMSUNG,
        via = "Samsung Health, vers Health Connect",
        support = table(Y, N, N, N, Y, N, Y),
        note = "Samsung Health ne partage avec Health Connect ni la VFC, ni la FC au repos, " +
            "ni la respiration, ni la température (liste publiée par Google). " +
            "Halyn lit en plus Samsung Health directement : score de sommeil, " +
            "score d'énergie, apnée du sommeil et rythme irrégulier.",
        steps = listOf(
            "Dans Samsung Health › Paramètres › Health Connect, autorise le partage " +
                "de toutes les données.",
            "Autorise Halyn à lire Samsung Health avec le bouton ci-dessous.",
        ),
    ),
    /**
     * Identical cells to FITBIT, and maybeNote() treats the two together.
     */
    PIXEL(
        label = "Google Pixel Watch",
        link = WatchLink.HEALTH_CONNECT,
        via = "App Fitbit (Google Health), vers Health Connect",
        support = table(Y, M, Y, M, M, M, Y),
        note = "Sommeil, FC au repos et séances arrivent bien. VFC, SpO2, respiration et " +
            "température dépendent de la version de l'app Fitbit : Halyn utilise tout " +
            "ce qu'elle partage.",
        steps = listOf(
            "Dans l'app Fitbit (Google Health), active la synchronisation avec Health Connect.",
            "Autorise tous les types de données proposés.",
        ),
    ),
    /**
     * Every cell is MAYBE, and asksModel is true for this entry.
     */
    WEAR_OS(
        label = "Autre montre Wear OS",
        link = WatchLink.HEALTH_CONNECT,
        via = "App du fabricant, vers Health Connect",
        support = table(M, M, M, M, M, M, M),
        note = "Oppo, OnePlus, TicWatch, Fossil… : tout dépend de ce que l'app du fabricant " +
            "écrit dans Health Connect. Halyn lit tout ce qui y arrive.",
        steps = listOf(
            "Dans l'app de ta montre, active le partage avec Health Connect et autorise toutes les données.",
        ),
    ),
    /**
     * Only sleep, resting HR and workouts are yes.
     */
    GARMIN(
        label = "Garmin",
        link = WatchLink.HEALTH_CONNECT,
        via = "Garmin Connect, vers Health Connect",
        support = table(Y, N, Y, N, N, N, Y),
        note = "Garmin Connect partage le sommeil avec ses phases, la FC et la FC au repos et " +
            "le résumé des séances, mais pas la VFC, la SpO2, la respiration ni la température " +
            "(liste publiée par Google).",
        steps = listOf(
            "Dans Garmin Connect, ouvre les réglages des apps connectées et active Health Connect.",
        ),
    ),
    /**
     * Only sleep and workouts are yes. Resting HR is N even though the note mentions heart rate
     * during workouts.
     */
    XIAOMI(
        label = "Xiaomi",
        link = WatchLink.HEALTH_CONNECT,
        via = "Mi Fitness, vers Health Connect",
        support = table(Y, N, N, N, N, N, Y),
        note = "Mi Fitness partage le sommeil avec ses phases, les pas et les séances, mais " +
            "pas la VFC, la SpO2, la respiration ni la température, et la FC seulement pendant " +
            "les séances (liste publiée par Google).",
        steps = listOf(
            "Dans Mi Fitness, ouvre ton profil et active le partage avec Health Connect.",
        ),
    ),
    // Même app que la Pixel Watch, donc les mêmes cases.
    FITBIT(
        label = "Fitbit",
        link = WatchLink.HEALTH_CONNECT,
        via = "App Fitbit (Google Health), vers Health Connect",
        support = table(Y, M, Y, M, M, M, Y),
        note = "Même app que la Pixel Watch : sommeil, FC au repos et séances arrivent bien ; " +
            "VFC, SpO2, respiration et température selon la version de l'app.",
        steps = listOf(
            "Dans l'app Fitbit (Google Health), active la synchronisation avec Health Connect.",
            "Autorise tous les types de données proposés.",
        ),
    ),
    /**
     * Every cell is MAYBE, like WEAR_OS. Its MAYBE cells fall to the generic else branch of
     * maybeNote().
     */
    OTHER(
        label = "Autre montre ou bague",
        link = WatchLink.HEALTH_CONNECT,
        via = "Son app, vers Health Connect",
        support = table(M, M, M, M, M, M, M),
        note = "Oura, Whoop, Amazfit, Withings… : si l'app écrit dans Health Connect, " +
            "Halyn lit ce qu'elle y met. La page Sources montre ce qui arrive vraiment.",
        steps = listOf(
            "Dans l'app de ta montre, active le partage avec Health Connect.",
        ),
    ),
    /**
     * Every cell is NO, so no cell calls for maybeNote(). The steps list is empty rather than
     * null.
     */
    NONE(
        label = "Pas de montre",
        link = WatchLink.PHONE_ONLY,
        via = "Le téléphone seul",
        support = table(N, N, N, N, N, N, N),
        note = "Halyn utilise ce que le téléphone mesure (les pas, et ta nuit " +
            "avec le téléphone posé sur le matelas) et ton journal. Tu pourras " +
            "ajouter une montre plus tard dans Réglages › Sources.",
        steps = emptyList(),
    );

    /**
     * getValue throws NoSuchElementException for a missing key. table() always fills all seven
     * WatchSignal keys, so for the entries above it never throws.
     */
    fun sends(s: WatchSignal): Support = support.getValue(s)

    /**
     * Explique un "peut-être" en parlant de la montre choisie plutôt que de
     * renvoyer au "Via" générique.
     */
    fun maybeNote(s: WatchSignal): String = when (this) {
        // The text ignores the signal s, so every MAYBE cell of these two entries shows the same
        // sentence.
        PIXEL, FITBIT ->
            "Selon la version de l'app Fitbit (Google Health) et ce que tu autorises " +
                "dans Health Connect. Halyn lit tout ce qui y arrive."
        // Only the APPLE branch depends on the signal.
        APPLE -> when (s) {
            // Used for APPLE's temperature cell, which is M in its table.
            WatchSignal.TEMPERATURE ->
                "Température au poignet : Apple Watch Series 8, 9, 10, 11 et toutes les " +
                    "Ultra. Pas sur les SE ni les Series 7 et avant."
            // Used for APPLE's SpO2 cell, which is the only other M in its table. Any other signal
            // falls to the generic model sentence below.
            WatchSignal.SPO2 ->
                "Oxygène sanguin : Apple Watch Series 6 à 11 et toutes les Ultra. Pas sur " +
                    "les SE. Selon le pays d'achat, la mesure peut être désactivée ou passer " +
                    "par l'iPhone."
            else -> "Selon le modèle de ton Apple Watch."
        }
        else -> "Selon l'app de ta montre : si elle écrit cette mesure dans Health Connect, Halyn la lit."
    }

    /**
     * True for exactly two entries, the two whose tables are all MAYBE.
     */
    val asksModel: Boolean get() = this == OTHER || this == WEAR_OS

    companion object {
        /**
         * Matches the exact, case-sensitive enum name. A null or unknown name finds no match and
         * returns null instead of throwing, unlike valueOf.
         */
        fun parse(name: String?): WatchModel? = entries.firstOrNull { it.name == name }
    }
}
