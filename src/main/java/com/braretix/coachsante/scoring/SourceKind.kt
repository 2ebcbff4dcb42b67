package com.braretix.coachsante.scoring

/**
 * Catégories de source de données santé.
 * Sert aux règles de priorité par type de donnée (voir [SourcePriority]).
 */
enum class SourceKind(val label: String) {
    APPLE("Apple Watch (iPhone Alex)"),
    MERGE("Apple Watch (via Health Connect)"),
    HEALTH_IMPORT("Health Import"),
    PHONE("Téléphone (Samsung)"),
    GOOGLE_FIT("Google Fit"),
    SAMSUNG_HEALTH("Samsung Health"),
    DEMO("Démo"),
    OTHER("Autre app");

    companion object {
        /** Catégorie d'un package d'origine. */
        fun of(pkg: String): SourceKind = when {
            // The first matching branch wins, so the order of these checks sets which kind a
            // package gets.
            pkg == "orbe.iphone" -> APPLE
            pkg == "com.mergecorp.mergeandroid" || pkg.startsWith("com.mergecorp") -> MERGE
            // The app's own package counts as HEALTH_IMPORT rather than as a kind of its own.
            pkg == "com.braretix.healthimport" || pkg == "com.braretix.coachsante" -> HEALTH_IMPORT
            // "android" must match exactly, while other phone packages match by prefix.
            pkg.startsWith("com.android.healthconnect.phone") || pkg == "android" -> PHONE
            pkg == "com.google.android.apps.fitness" -> GOOGLE_FIT
            pkg == "com.sec.android.app.shealth" -> SAMSUNG_HEALTH
            pkg == "demo.coachsante" -> DEMO
            else -> OTHER
        }

        /** Package propre à l'app. */
        const val COACH_ORIGIN = "com.braretix.coachsante"

        /** Package d'origine des données de démo. */
        const val DEMO_ORIGIN = "demo.coachsante"

        /** Ordre de priorité par défaut quand aucune règle n'existe. */
        val DEFAULT_ORDER = listOf(DEMO, APPLE, MERGE, HEALTH_IMPORT, PHONE, SAMSUNG_HEALTH, GOOGLE_FIT, OTHER)

        /** Libellé d'un package : nom de marque connu, nom court humanisé sinon. */
        fun label(pkg: String): String {
            val kind = of(pkg)
            if (kind != OTHER) return kind.label
            // An unknown package uses its last dot segment, capitalised: "org.example.runlog"
            // gives "Runlog". With no dot, the whole string is used.
            val segment = pkg.substringAfterLast('.')
            return segment.replaceFirstChar { it.uppercase() }
        }
    }
}
