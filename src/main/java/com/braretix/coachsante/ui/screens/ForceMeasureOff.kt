/*
 * Stores false as the forced flag of measure m, through Measures, in the database key-value store.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.Measure
import com.braretix.coachsante.scoring.Measures

internal suspend fun forceMeasureOff(c: AppContainer, m: Measure) = Measures.setForced(c.db.kv(), m, false)
