package com.braretix.coachsante.ui.screens.biology

/** Navigation callbacks for the Biology screens; a null blood test id opens a new test. */
class BiologyNav(
  onOpenSettings: () -> Unit,
  onOpenBloodTest: (String?) -> Unit,
  onOpenBloodMarker: (String) -> Unit,
  onOpenBiomarker: (String) -> Unit,
  onOpenConfidence: () -> Unit,
  onExplainInCoach: (assetId: String, reason: String) -> Unit,
) {
  val settings = onOpenSettings
  val bloodTest = onOpenBloodTest
  val bloodMarker = onOpenBloodMarker
  val biomarker = onOpenBiomarker
  val confidence = onOpenConfidence
  val nudge = onExplainInCoach
}
