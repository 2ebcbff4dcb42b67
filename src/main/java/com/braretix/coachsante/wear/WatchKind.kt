package com.braretix.coachsante.wear

/**
 * The label is the display name; GALAXY and PIXEL are also inferred from node names.
 */
enum class WatchKind(val label: String) {
    APPLE("Apple Watch"),        // via iPhone, ou via Health Connect
    GALAXY("Galaxy Watch"),      // écosystème Samsung Health
    PIXEL("Pixel Watch"),        // écosystème Fitbit / Health Connect
    WEAR_OS("Montre Wear OS"),   // proche mais pas de chemin données détecté
    GARMIN("Garmin"),            // via Garmin Connect
    OTHER("Autre montre"),       // relayée par l'app compagnon d'une autre marque
}
