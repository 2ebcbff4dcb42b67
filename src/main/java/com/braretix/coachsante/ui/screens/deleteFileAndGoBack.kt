package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.ai.OrbeFile
import com.braretix.coachsante.ai.OrbeFiles

/** Delete the open file then pop back to the list. */
internal suspend fun deleteFileAndGoBack(
    files: OrbeFiles, file: OrbeFile, onBack: () -> Unit,
) { files.delete(file.id); onBack() }
