package com.braretix.coachsante

import com.braretix.coachsante.data.healthconnect.HrRange
import com.braretix.coachsante.scoring.HrSample

/** Lecture des échantillons de fréquence cardiaque sur Health Connect. */
internal suspend fun readHrSamples(
    container: AppContainer,
    start: Long,
    end: Long,
): List<HrSample> = HrRange.read(container, start, end)
