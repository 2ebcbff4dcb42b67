package com.braretix.coachsante.ui.components

/**
 * Temps « effectif » du ciel : celui qui dicte QUOI DESSINER (voir [SkyNow.weather]).
 */
enum class SkyWeather { CLEAR, CLOUDY, RAIN, STORM, SNOW }
