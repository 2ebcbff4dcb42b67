package com.braretix.coachsante.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Échelle des rayons de définition. Même esprit que Space : on évite les constantes
 * éparpillées dans les écrans.
 */
object Radius {
    val card = RoundedCornerShape(24.dp) // cartes
    val tile = RoundedCornerShape(20.dp) // tuiles
    /**
     * RoundedCornerShape clamps each corner to half the shorter side, so 999dp yields fully round
     * ends at any usual height.
     */
    val pill = RoundedCornerShape(999.dp) // pilules
    val small = RoundedCornerShape(12.dp) // petits éléments
}
