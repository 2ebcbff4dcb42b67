/*
 * Names the kind strings TRI, VALUE, MOOD and AUTO as shared constants.
 */
package com.braretix.coachsante.journal

object JournalKinds {
    const val TRI = "TRI"
    const val VALUE = "VALUE"
    const val MOOD = "MOOD"
    const val AUTO = "AUTO"
}
