package com.braretix.coachsante.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Échelle de texte de l'app : titres et chiffres en Sora, corps en Inter. Les styles ne posent
 * pas de couleur : le texte prend celle de l'appelant ou du contenu.
 */
object CoachType {
    private const val TNUM = "tnum"

    val hero = TextStyle(fontFamily = sora, fontWeight = FontWeight.Bold, fontSize = 34.sp, lineHeight = 40.sp, letterSpacing = (-0.6).sp)
    val heroNumber = TextStyle(fontFamily = sora, fontWeight = FontWeight.SemiBold, fontSize = 56.sp, lineHeight = 60.sp, letterSpacing = (-1.5).sp, fontFeatureSettings = TNUM)
    val number = TextStyle(fontFamily = sora, fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 26.sp, fontFeatureSettings = TNUM)
    val tileNumber = TextStyle(fontFamily = sora, fontWeight = FontWeight.SemiBold, fontSize = 28.sp, lineHeight = 32.sp, letterSpacing = (-0.4).sp, fontFeatureSettings = TNUM)
    val valueSmall = TextStyle(fontFamily = sora, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, lineHeight = 22.sp, fontFeatureSettings = TNUM)
    val cardTitle = TextStyle(fontFamily = sora, fontWeight = FontWeight.Medium, fontSize = 17.sp, lineHeight = 22.sp)
    val section = TextStyle(fontFamily = sora, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, lineHeight = 26.sp)
    val body = TextStyle(fontFamily = inter, fontWeight = FontWeight.Normal, fontSize = 15.sp, lineHeight = 22.sp)
    val bodyStrong = TextStyle(fontFamily = inter, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 20.sp)
    val caption = TextStyle(fontFamily = inter, fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 18.sp)
    val micro = TextStyle(fontFamily = inter, fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 14.sp)
}

/** Typographie Material posée par [CoachTheme] : les mêmes familles. */
val coachTypography: Typography = Typography().let { t ->
    Typography(
        displayLarge = t.displayLarge.copy(fontFamily = sora),
        displayMedium = t.displayMedium.copy(fontFamily = sora),
        displaySmall = t.displaySmall.copy(fontFamily = sora),
        headlineLarge = t.headlineLarge.copy(fontFamily = sora),
        headlineMedium = t.headlineMedium.copy(fontFamily = sora),
        headlineSmall = t.headlineSmall.copy(fontFamily = sora),
        titleLarge = t.titleLarge.copy(fontFamily = sora),
        titleMedium = t.titleMedium.copy(fontFamily = inter),
        titleSmall = t.titleSmall.copy(fontFamily = inter),
        bodyLarge = t.bodyLarge.copy(fontFamily = inter),
        bodyMedium = t.bodyMedium.copy(fontFamily = inter),
        bodySmall = t.bodySmall.copy(fontFamily = inter),
        labelLarge = t.labelLarge.copy(fontFamily = inter),
        labelMedium = t.labelMedium.copy(fontFamily = inter),
        labelSmall = t.labelSmall.copy(fontFamily = inter),
    )
}
