/*
 * Saves v as text under key sport.vma in the kv store, so 15.0 is written as "15.0".
 */
package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity

private suspend fun saveVmaFromCardio(container: AppContainer, v: Double) {
    container.db.kv().put(KvEntity("sport.vma", v.toString()))
}
