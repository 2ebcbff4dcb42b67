package com.braretix.coachsante.ui.components

/** « Ciel » de l'app : atmosphère et météo. */

data class Sky(val atm: Atmosphere, val weather: SkyWeather)
