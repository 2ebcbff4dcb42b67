package com.braretix.coachsante.ui.screens.strength

import java.math.BigDecimal
import java.math.RoundingMode

/** Saisie des séries.
 *
 * Valeurs en `String` : les décimaux se saisissent une décimale à la fois
 * ("6", "6,", "6,2") et un `Double` ne représente pas cet état transitoire.
 * L'affichage utilise la virgule ; le parsing accepte aussi le point.
 * Aucun composant Android ici : logique testable. */
object Keypad {
    const val MAX_LEN = 6

    /** Un appui de touche. [fresh] = le prochain chiffre REMPLACE la valeur. */
    fun press(text: String, key: Char, decimal: Boolean, fresh: Boolean): String {
        // Backspace ignores fresh and trims the shown text, so it never clears the whole value.
        if (key == '<') return text.dropLast(1)
        val base = if (fresh) "" else text
        when {
            // A comma is accepted only in decimal mode and only once; on empty input it becomes
            // "0,".
            key == ',' -> return if (decimal && ',' !in base) {
                (if (base.isEmpty()) "0" else base) + ","
            } else base
            key.isDigit() -> {
                // A lone "0" is replaced, so "0" then "5" gives "5", not "05".
                val n = if (base == "0") key.toString() else base + key
                return when {
                    // Past six characters or two decimals the key is dropped: "6,25" plus "1"
                    // stays "6,25".
                    n.length > MAX_LEN -> base
                    ',' in n && n.substringAfter(',').length > 2 -> base
                    else -> n
                }
            }
            else -> return base
        }
    }

    /** Incrément (+) ou décrément (−), plancher 0. */
    fun step(text: String, delta: Double, decimal: Boolean): String =
        format(((parse(text) ?: 0.0) + delta).coerceAtLeast(0.0), decimal)

    /** Accepte le point ET la virgule (saisie FR). */
    fun parse(text: String): Double? =
        text.replace(',', '.').trimEnd('.').toDoubleOrNull()

    /** Affichage : virgule, 2 décimales au plus (6.25 → "6,25"). */
    fun format(v: Double, decimal: Boolean): String = if (!decimal) {
        Math.round(v).toString()
    } else {
        BigDecimal(v).setScale(2, RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString().replace('.', ',')
    }
}
