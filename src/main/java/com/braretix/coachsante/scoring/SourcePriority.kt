package com.braretix.coachsante.scoring

/**
 * Ordre de préférence des sources par type de donnée.
 */
data class SourcePriority(val byType: Map<String, List<SourceKind>> = emptyMap()) {

    /** Ordre du type, ou l'ordre par défaut si aucune règle n'existe. */
    fun order(type: String): List<SourceKind> = byType[type]?.takeIf { it.isNotEmpty() } ?: SourceKind.DEFAULT_ORDER

    /** Rang d'une source pour un type (0 = la plus préférée). */
    fun rank(type: String, origin: String): Int {
        // An empty rule list for the type falls back to DEFAULT_ORDER.
        val ord = order(type)
        val kind = SourceKind.of(origin)
        var idx = ord.indexOf(kind)
        // APPLE absent de l'ordre : il prend le rang de MERGE.
        if (idx < 0 && kind == SourceKind.APPLE) idx = ord.indexOf(SourceKind.MERGE)
        // Kinds missing from the order all tie after the listed ones. With order [PHONE],
        // GOOGLE_FIT gets rank 1.
        return if (idx >= 0) idx else ord.size
    }
}
