package com.braretix.coachsante.notify

import com.braretix.coachsante.scoring.StatusKind
import kotlin.math.roundToInt

/** « Creux d'énergie » de la journée : le niveau d'énergie fléchit après
 *  avoir été plus haut → pause courte ou pas de café tardif. */
object EnergyDip {
    /** Entre 9 h et 20 h. */
    const val START_HOUR = 9
    const val END_HOUR = 20
    /** Dernière tendance sous ce niveau (%). */
    const val THRESHOLD = 25

    /** Il faut avoir monté au-dessus avant :
     *  si le max de la journée est aussi bas, on ne dit rien. */
    const val ABOVE_BEFORE = 30

    /** Renvoie le niveau actuel (%) si un creux est à signaler, sinon null.
     *  @param levels niveaux de la journée (null = créneau sans mesure),
     *                le dernier = l'instant présent. */
    fun due(levels: List<Double?>, hour: Int, sentToday: Boolean,
            inWorkout: Boolean, status: StatusKind): Int? {
        if (sentToday || inWorkout || status == StatusKind.SICK) return null
        // END_HOUR is exclusive, so nothing is sent from 20:00 onwards.
        if (hour < START_HOUR || hour >= END_HOUR) return null
        // Gaps are dropped, so the comparison below is with the previous known reading, not the
        // previous slot.
        val known = levels.filterNotNull()
        if (known.size < 2) return null           // pas assez de mesures
        val current = known.last()
        if (current >= THRESHOLD) return null
        // Déclin récent, pas une remontée : le niveau baisse (ou se stabilise)
        if (current > known[known.size - 2]) return null
        // Montée préalable réelle dans la journée
        val peak = known.dropLast(1).maxOrNull() ?: return null
        // For example, 40, null, 24, 22 gives current 22, which is not above 24, with a peak of
        // 40, so 22 is returned.
        if (peak < ABOVE_BEFORE) return null
        return current.roundToInt()
    }
}
