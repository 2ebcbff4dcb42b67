package com.braretix.coachsante.importer.mapping

/**
 * Résultat de la fusion des nuits de sommeil : les nuits gardées et celles
 * écartées au profit d'une autre.
 */
data class SleepResult(val kept: List<SleepNight>, val superseded: List<SleepNight>)
