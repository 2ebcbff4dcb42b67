package com.braretix.coachsante

import com.braretix.coachsante.data.HealthState

/** True once loading has finished and more than 60 daily scores are available. */
internal val HealthState.isLoadedWithHistory get() = !loading && scores.size > 60
