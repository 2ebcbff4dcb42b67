package com.braretix.coachsante.bio

import kotlin.math.exp
import kotlin.math.ln

/**
 * PhénoAge — l'âge « biologique » calculé à partir de 9 marqueurs sanguins, via un score de
 * mortalité de type Gompertz.
 *
 * AVERTISSEMENT : non diagnostique. À utiliser comme simple tendance. Calcul null tant que les
 * 9 marqueurs ne sont pas tous renseignés.
 */
object PhenoAge {
    fun compute(t: BloodTest, age: Double): Double? {
        // The !! in v relies on this early return when the test is not complete.
        if (!t.complete) return null
        fun v(m: BloodMarker): Double = m.toPheno(t.value(m)!!)
        // a = -0,0336·alb + 0,0095·créa + 0,1953·gly + 0,0954·ln(CRP) − 0,0120·lymph + 0,0268·VGM + 0,3306·IDR + 0,00188·PAL + 0,0554·GB + 0,0804·âge − 19,907
        val a = -0.0336 * v(BloodMarker.ALBUMIN) + 0.0095 * v(BloodMarker.CREATININE) +
            0.1953 * v(BloodMarker.GLUCOSE) + 0.0954 * ln(v(BloodMarker.CRP)) -
            0.0120 * v(BloodMarker.LYMPHOCYTES) + 0.0268 * v(BloodMarker.MCV) +
            0.3306 * v(BloodMarker.RDW) + 0.00188 * v(BloodMarker.ALP) +
            0.0554 * v(BloodMarker.WBC) + 0.0804 * age - 19.907
        val gamma = 0.0076927
        val mortality = 1.0 - exp(-exp(a) * (exp(120.0 * gamma) - 1.0) / gamma)
        // At 0 or 1 the inner ln in the age formula gives an infinite result, so null is returned
        // instead.
        if (mortality <= 0.0 || mortality >= 1.0) return null
        return 141.50225 + ln(-0.00553 * ln(1.0 - mortality)) / 0.09165
    }
}
