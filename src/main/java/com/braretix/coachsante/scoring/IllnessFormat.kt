/*
 * Formats numbers in French style, with comma decimals and an optional sign.
 */
package com.braretix.coachsante.scoring

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Formatage FR local (décimale « , »). */
object IllnessFormat {
    fun num(v: Double, decimals: Int): String =
        if (decimals == 0) v.roundToInt().toString()
        else "%.${decimals}f".format(Locale.FRENCH, v)

    /** Valeur signée « +0,9 » / « −1 ». */
    fun signed(v: Double, decimals: Int): String {
        val a = num(abs(v), decimals)
        // Values that round to zero, such as −0.04 at one decimal giving "0,0", get "+" instead of
        // "−".
        val zero = a.all { it == '0' || it == ',' }
        return (if (zero || v >= 0) "+" else "−") + a
    }
}
