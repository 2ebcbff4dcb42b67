package com.braretix.coachsante.notify

/**
 * One late-coffee rule: would a coffee pull tonight's sleep too far left?
 *
 * This is deliberately a decision, not a sentence. Pure: no clock, no state,
 * no I/O, so the rule is testable without a day of history or a device.
 */
object LateCoffee {

    /** Seuil de banque (minutes) à partir duquel on déclenche, même sans grosse dette. */
    const val BANK_MIN = -60

    /** Le créneau d'envoi, en minutes depuis minuit (début inclus, fin exclue). */
    const val FROM_MIN = 13 * 60 + 50
    /**
     * The window runs from 830 (13:50) to 870 (14:30).
     */
    const val UNTIL_MIN = 14 * 60 + 30

    /** Déficit de la nuit (minutes) à partir duquel on déclenche directement. */
    const val SHORT_MIN = 45

    /**
     * Déficit de la nuit en minutes (`≥ 0`), ou null si on ne déclenche pas.
     *
     * Si le déficit n'est pas connu mais que la banque est assez basse, on
     * déclenche avec un déficit de 0.
     */
    fun due(
        nowMin: Int,
        sleptMin: Int?,
        needMin: Int?,
        bankMin: Int?,
        caffeineAlwaysNo: Boolean,
        sentToday: Boolean,
    ): Int? {
        // Déclaré depuis le réglage. Tu bois ce que tu veux.
        if (caffeineAlwaysNo) return null
        // Déjà envoyé aujourd'hui : reposer le même refus, c'est juste trop.
        if (sentToday) return null
        // until excludes the end: at 870 (14:30) nothing fires, at 869 it can.
        if (nowMin !in FROM_MIN until UNTIL_MIN) return null

        // Une dette de sommeil confirmée menace le soir même,
        // indépendamment de la banque.
        val deficit = if (sleptMin != null && needMin != null) needMin - sleptMin else null
        // Need 480, slept 420 gives a deficit of 60, which is at least 45, so 60 is returned
        // whatever the bank.
        if (deficit != null && deficit >= SHORT_MIN) return deficit

        // Sinon seulement si la banque est assez basse, et seulement avec une
        // durée de sommeil connue.
        if (bankMin != null && bankMin <= BANK_MIN && sleptMin != null) {
            // A null deficit (need unknown) or a negative one both become 0. Bank -90, slept 500,
            // need 480 gives a deficit of -20 and returns 0.
            return (deficit ?: 0).coerceAtLeast(0)
        }
        return null
    }
}
