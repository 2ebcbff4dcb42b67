/*
 * Writes v's toString text, such as "17.5" for 17.5, to the kv store under key sport.vma.
 */
package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity

private suspend fun saveVmaFromCardioTab(container: AppContainer, v: Double) {
    container.db.kv().put(KvEntity("sport.vma", v.toString()))
}
