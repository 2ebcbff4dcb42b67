package com.braretix.coachsante.ui.orbe

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope

/** Connexion de défilement imbriqué : intercepte le tiré vers le bas (pour
 *  la coulisse) quand la liste est déjà en haut, et lance la fermeture au
 *  lâcher si le tiré dépasse le seuil ou si le lâcher est rapide. */
class OrbeSheetPullConnection(
    private val drag: MutableFloatState,
    private val threshold: Float,
    private val scope: CoroutineScope,
    private val closing: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val visible: MutableState<Boolean>,
) : NestedScrollConnection {

    // Tiré vers le haut : d'abord remonte la coulisse, sans défiler la liste.
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (drag.floatValue > 0f && available.y < 0f) {
            // Consumption is capped at the current offset so drag never goes below zero. With drag
            // 30 and available -50, 30 is taken and the list gets the remaining -20.
            val consumed = available.y.coerceAtLeast(-drag.floatValue)
            drag.floatValue = drag.floatValue + consumed  // consumed est négatif : la coulisse remonte
            return Offset(0f, consumed)
        }
        return Offset.Zero
    }

    // Le reste d'un tiré vers le bas par l'utilisateur, que la liste n'a pas
    // consommé, fait descendre la coulisse.
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
        if (available.y > 0f && source == NestedScrollSource.UserInput) {
            drag.floatValue = drag.floatValue + available.y
            Offset(0f, available.y)
        } else Offset.Zero

    // Au lâcher : ferme si le tiré dépasse le seuil ou si la vitesse vers le
    // bas est forte, sinon remet la coulisse en place.
    override suspend fun onPreFling(available: Velocity): Velocity =
        if (drag.floatValue <= 0f) Velocity.Zero
        else {
            // Either condition alone closes the sheet: a long slow pull or a short fast one.
            if (drag.floatValue > threshold || available.y > 2500f) {
                closeOrbeSheet(scope, closing, onDismiss, visible)
            } else {
                drag.floatValue = 0f
            }
            // Returning all of available consumes the fling, so the list does not also fling while
            // the sheet is offset.
            available
        }
}
