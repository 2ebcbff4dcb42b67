package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.alarm.AlarmType
import com.braretix.coachsante.scoring.TonightPlan

/** Données du plan de ce soir : type d'alarme, besoin, plan et réveils. */
class TonightData(
    val type: AlarmType,
    /** Réveil habituel, s'il est connu. */
    val habitual: Int?,
    val need: TonightPlan.Need,
    val p: TonightPlan.Plan,
    val nowMin: Int,
    val sleepNeedMode: Boolean,
    val calendarReason: String? = null,
    /** Réveil de référence ; par défaut celui du plan ([p]). */
    val baseWake: Int = p.wake,
)
