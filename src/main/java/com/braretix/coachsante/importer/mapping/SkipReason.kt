/*
 * Lists the reasons a record can be skipped during import, each constant paired with a readable
 * French label.
 */
package com.braretix.coachsante.importer.mapping

/** Motif d'un enregistrement ignoré. */
enum class SkipReason(val label: String) {
    TYPE_NOT_SELECTED("type non coché"),
    BEFORE_START("avant la date de début"),
    AFTER_END("se termine après la date de fin (déjà dans Health Connect)"),
    SOURCE_EXCLUDED("source non cochée"),
    INVALID_DATE("date illisible"),
    /**
     * Equal start and end instants also fall here, so zero-length intervals are skipped.
     */
    START_NOT_BEFORE_END("début ≥ fin"),
    INVALID_VALUE("valeur illisible"),
    UNKNOWN_UNIT("unité inconnue"),
    /**
     * Zero values count here as well as negative ones.
     */
    NON_POSITIVE("valeur nulle ou négative"),
    OUT_OF_BOUNDS("valeur hors des bornes Health Connect"),
    DUPLICATE_SAMPLE("échantillon en double (même instant)"),
    UNKNOWN_SLEEP_VALUE("stade de sommeil inconnu"),
    SLEEP_SUPERSEDED("nuit déjà couverte par l'Apple Watch"),
    EMPTY_SESSION("séance ou nuit vide"),
    ALREADY_IMPORTED("déjà importé (reprise)"),
    INVALID_RECORD("refusé par Health Connect"),
}
