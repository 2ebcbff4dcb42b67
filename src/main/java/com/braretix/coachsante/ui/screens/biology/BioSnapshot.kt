package com.braretix.coachsante.ui.screens.biology

import com.braretix.coachsante.bio.BloodTest
import com.braretix.coachsante.scoring.BioAgeResult
import com.braretix.coachsante.scoring.BioInputs
import java.time.LocalDate

/** Instantané de l'onglet Biologie : âge bio, entrées, âge réel, lundi du bilan et
 *  analyse sanguine. */
data class BioSnapshot(
    val result: BioAgeResult?,
    val inputs: BioInputs?,
    val realAge: Int?,
    val monday: LocalDate,
    val blood: BloodTest?,
)
