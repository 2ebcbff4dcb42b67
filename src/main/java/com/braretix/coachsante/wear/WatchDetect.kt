package com.braretix.coachsante.wear

/**
 * Détecte les montres de l'utilisateur à partir de signaux DISTINCTS : montre Wear OS proche
 * (nœud Wear Data Layer), source Health Connect propre à la marque (Samsung / Fitbit / Garmin)
 * et sources relayées par une app compagnon connue. La fraîcheur des données pilote l'état,
 * la présence d'un nœud pilote "proche".
 */
object WatchDetect {
    /**
     * 48 hours = 172,800,000 ms; data newer than this marks a watch as active.
     */
    const val FRESH_MS = 48L * 3_600_000L   // écriture récente = montre active
    /**
     * 30 days = 2,592,000,000 ms; sources not seen for this long are ignored everywhere.
     */
    private const val STALE_MS = 30L * 24 * 3_600_000L

    private const val GARMIN = "com.garmin.android.apps.connectmobile"
    private const val IPHONE = "orbe.iphone"
    private const val MERGE = "com.mergecorp"
    private val SAMSUNG = setOf("com.sec.android.app.shealth", "com.samsung.android.wear.shealth")
    private val FITBIT = setOf("com.fitbit.FitbitMobile", "com.google.android.apps.fitbit")

    /** Sources déjà traitées par une carte dédiée : jamais comptées comme "autre montre". */
    private val NOT_OTHER = SAMSUNG + FITBIT + setOf(
        GARMIN, "com.google.android.apps.fitness", "com.samsung.android.app.watchmanager",
        "com.google.android.apps.wear.companion")

    /** Type de montre déduit du nom du nœud Wear OS. */
    fun kindOfNode(name: String): WatchKind = when {
        // Order matters: Samsung/Galaxy names are tested before "pixel", and matching ignores
        // case.
        name.contains("galaxy", true) || name.contains("samsung", true) -> WatchKind.GALAXY
        name.contains("pixel", true) -> WatchKind.PIXEL
        else -> WatchKind.WEAR_OS
    }

    fun detect(
        appleLinked: Boolean,
        appleLastSample: Long?,
        nodes: List<String>,
        sources: List<SeenSource>,
        now: Long,
        companions: Map<String, String> = emptyMap(),
        devices: List<SeenDevice> = emptyList(),
    ): List<WatchInfo> {
        // Every later lookup reads only these sources, so a stale source never produces a card.
        val recent = sources.filter { now - it.last < STALE_MS }

        // Returns null when no recent source matches, which suppresses the matching brand card.
        fun lastOf(pred: (String) -> Boolean): Long? =
            recent.filter { pred(it.origin) }.maxOfOrNull { it.last }
        // A missing timestamp is never fresh.
        fun fresh(t: Long?) = t != null && now - t < FRESH_MS
        // Nom réel de la montre, s'il est connu pour l'une de ces sources.
        fun watchOf(origins: Set<String>): String? =
            devices.firstOrNull { it.origin in origins && it.watch }?.name

        val out = mutableListOf<WatchInfo>()

        val merge = lastOf { it.startsWith(MERGE) }
        if (appleLinked) {
            // Takes the newer of the app sample and the iPhone-relayed source; stays null if both
            // are missing.
            val apple = listOfNotNull(appleLastSample, lastOf { it == IPHONE }).maxOrNull()
            out += WatchInfo(WatchKind.APPLE, "Apple Watch", "iPhone Halyn", false, apple, fresh(apple))
        } else if (merge != null) {
            out += WatchInfo(WatchKind.APPLE, "Apple Watch", "Health Connect", false, merge, fresh(merge))
        }

        val samsung = lastOf { it in SAMSUNG }
        val fitbit = lastOf { it in FITBIT }

        // Montres Wear OS jumelées et proches : chacune est citée et considérée active.
        nodes.map { it.trim() }.filter { it.isNotEmpty() }.distinct().forEach { name ->
            val kind = kindOfNode(name)
            // Generic Wear OS nodes have no brand source, so their lastData stays null.
            val brandLast = when (kind) {
                WatchKind.GALAXY -> samsung
                WatchKind.PIXEL -> fitbit
                else -> null
            }
            val via = when (kind) {
                WatchKind.GALAXY -> "Samsung Health"
                WatchKind.PIXEL -> "Fitbit"
                else -> null
            }
            // A nearby node is always marked active, even with no data yet.
            out += WatchInfo(kind, name, via, true, brandLast, true)
        }

        // Sources relayées par une app compagnon d'une autre marque : une montre par app,
        // avec la donnée la plus récente de ses sources.
        recent.filter { it.origin in companions && it.origin !in NOT_OTHER }
            .groupBy { companions.getValue(it.origin) }
            .forEach { (app, list) ->
                val last = list.maxOf { it.last }
                // Origins are grouped by app name, so several origins of one app give a single
                // card; getValue cannot fail because of the filter above.
                out += WatchInfo(
                    WatchKind.OTHER,
                    watchOf(list.map { it.origin }.toSet()) ?: "Montre $app",
                    app, false, last, fresh(last),
                )
            }

        // Computed before the brand cards, so it only reflects companion-relayed watches.
        val otherWatch = out.any { it.kind == WatchKind.OTHER }

        // Source Health Connect propre à la marque : ajoutée seulement si aucune montre de ce type
        // n'est déjà listée et, en présence d'une autre montre, si un appareil montre de cette
        // marque est connu (sinon ces données viennent probablement de l'autre montre).
        if (out.none { it.kind == WatchKind.GALAXY } && samsung != null && (!otherWatch || watchOf(SAMSUNG) != null)) {
            // Without a known device name, a generic label is shown.
            out += WatchInfo(WatchKind.GALAXY, watchOf(SAMSUNG) ?: "Galaxy Watch", "Samsung Health", false, samsung, fresh(samsung))
        }
        if (out.none { it.kind == WatchKind.PIXEL } && fitbit != null && (!otherWatch || watchOf(FITBIT) != null)) {
            out += WatchInfo(WatchKind.PIXEL, watchOf(FITBIT) ?: "Pixel Watch ou Fitbit", "Fitbit", false, fitbit, fresh(fitbit))
        }

        // Garmin has no otherWatch check; it is excluded from companion cards by NOT_OTHER, so it
        // appears only once.
        lastOf { it == GARMIN }?.let {
            out += WatchInfo(WatchKind.GARMIN, watchOf(setOf(GARMIN)) ?: "Montre Garmin", "Garmin Connect", false, it, fresh(it))
        }
        // Montre proche d'abord, puis actives, puis les plus récemment vues.
        return out.sortedWith(compareByDescending<WatchInfo> { it.nearby }
            .thenByDescending { it.ok }
            .thenByDescending { it.lastData ?: 0L })
    }

    /** Étapes de jumelage à afficher pour ce type de montre. */
    fun howTo(kind: WatchKind): List<String> = when (kind) {
        WatchKind.GALAXY -> listOf(
            "Jumelle la montre avec l'app Galaxy Wearable.",
            "Dans Samsung Health › Réglages › Health Connect, active le partage des données.",
            "Installe Halyn sur la montre depuis le Play Store de la montre pour piloter séances et réveil.")
        WatchKind.PIXEL -> listOf(
            "Jumelle la montre avec l'app Pixel Watch.",
            "Dans l'app Fitbit › Profil › Health Connect, active la synchronisation.",
            "Installe Halyn sur la montre depuis le Play Store de la montre.")
        WatchKind.APPLE -> listOf(
            "Installe Halyn sur l'iPhone jumelé à la montre (l'app de la montre s'installe avec).",
            "Connecte-toi dans l'app iPhone avec le même compte Halyn qu'ici.",
            "Autorise l'accès à Santé, puis active le lien sur cette page.")
        WatchKind.WEAR_OS -> listOf(
            "Jumelle la montre avec l'app de sa marque.",
            "Dans cette app, autorise l'écriture dans Health Connect (fréquence cardiaque, sommeil, séances).",
            "Installe Halyn sur la montre depuis le Play Store de la montre.")
        WatchKind.GARMIN, WatchKind.OTHER -> listOf(
            "Installe l'app de la montre sur ce téléphone et jumelle-la.",
            "Dans cette app, active le partage avec Health Connect.",
            "Reviens ici : la montre apparaît dès que ses mesures arrivent.")
    }
}
