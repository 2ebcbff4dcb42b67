package com.braretix.coachsante.data.samsung

import com.braretix.coachsante.scoring.ExtraValue

/** Résultat d'une lecture Samsung Health : les extras reconnus + l'état. */
data class SamsungRead(val extras: List<ExtraValue>, val state: SamsungState)
