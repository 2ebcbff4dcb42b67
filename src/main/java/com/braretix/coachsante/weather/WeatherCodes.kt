package com.braretix.coachsante.weather

/**
 * Codes météo WMO renvoyés par Open-Meteo (`weather_code`) : leur nature, qui choisit le picto et
 * sa teinte, et leur libellé français.
 */
object WeatherCodes {

    enum class Kind { CLEAR, PARTLY, CLOUDY, FOG, DRIZZLE, RAIN, SNOW, STORM }

    /** Nature du temps ; un code inconnu compte comme couvert. */
    fun kind(code: Int): Kind = when (code) {
        0 -> Kind.CLEAR
        1, 2 -> Kind.PARTLY
        45, 48 -> Kind.FOG
        in 51..57 -> Kind.DRIZZLE
        in 61..67, in 80..82 -> Kind.RAIN
        in 71..77, 85, 86 -> Kind.SNOW
        in 95..99 -> Kind.STORM
        else -> Kind.CLOUDY
    }

    /** Libellé d'un code ; un code sans libellé propre prend celui de sa nature. */
    fun label(code: Int): String = when (code) {
        0 -> "Ciel dégagé"
        1 -> "Plutôt dégagé"
        2 -> "Partiellement nuageux"
        3 -> "Couvert"
        45 -> "Brouillard"
        48 -> "Brouillard givrant"
        51 -> "Bruine légère"
        53 -> "Bruine"
        55 -> "Bruine dense"
        56, 57 -> "Bruine verglaçante"
        61 -> "Pluie faible"
        63 -> "Pluie"
        65 -> "Pluie forte"
        66, 67 -> "Pluie verglaçante"
        71 -> "Neige faible"
        73 -> "Neige"
        75 -> "Neige forte"
        77 -> "Grains de neige"
        80 -> "Averses faibles"
        81 -> "Averses"
        82 -> "Averses violentes"
        85, 86 -> "Averses de neige"
        95 -> "Orage"
        96, 99 -> "Orage avec grêle"
        else -> when (kind(code)) {
            Kind.CLEAR -> "Ciel dégagé"
            Kind.PARTLY -> "Partiellement nuageux"
            Kind.CLOUDY -> "Nuageux"
            Kind.FOG -> "Brouillard"
            Kind.DRIZZLE -> "Bruine"
            Kind.RAIN -> "Pluie"
            Kind.SNOW -> "Neige"
            Kind.STORM -> "Orage"
        }
    }
}
