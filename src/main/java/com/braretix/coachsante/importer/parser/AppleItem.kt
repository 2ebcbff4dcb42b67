package com.braretix.coachsante.importer.parser

import java.time.OffsetDateTime

/**
 * Un élément Apple, dans l'ordre du document : soit un enregistrement individuel
 * ([AppleRecord]), soit une séance ([AppleWorkout]).
 *
 * [ordinal] est la position de l'élément parmi les éléments de même clé dans le document.
 */
sealed interface AppleItem {
    /** Clé de regroupement : le type d'enregistrement pour un [AppleRecord]. */
    val key: String
    /**
     * This is empty, never null, when the element has no sourceName attribute.
     */
    val sourceName: String
    /**
     * This is null when there is no device attribute, or when DeviceInfo.parse yields null.
     */
    val device: DeviceInfo?
    val start: OffsetDateTime?
    val end: OffsetDateTime?
    val ordinal: Long
}
