package com.braretix.coachsante.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import com.braretix.coachsante.R

/** Sora : une police variable (res/font/sora_variable), les poids passent par l'axe 'wght'. */
val sora: FontFamily = FontFamily(
    listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold).map { w ->
        Font(R.font.sora_variable, w, variationSettings = FontVariation.Settings(FontVariation.weight(w.weight)))
    }
)

/** Inter : trois fichiers, regular, medium et semibold. */
val inter: FontFamily = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
)

@get:JvmName("getSoraFamily") val Sora: FontFamily get() = sora
@get:JvmName("getInterFamily") val Inter: FontFamily get() = inter
