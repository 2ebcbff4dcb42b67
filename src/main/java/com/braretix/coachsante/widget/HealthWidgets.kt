package com.braretix.coachsante.widget

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan

/**
 * Le chiffre suivi de son unité en plus petit ; « — » quand il n'y a pas de valeur.
 */
internal fun valueUnit(value: String?, unit: String?): CharSequence = when {
    value == null -> "—"
    unit == null -> value
    else -> SpannableStringBuilder(value).apply {
        // start is taken before append, so the 0.6 span covers only " bpm": in "62 bpm", positions
        // 2 to 6.
        val start = length
        append(" $unit")
        setSpan(RelativeSizeSpan(0.6f), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
