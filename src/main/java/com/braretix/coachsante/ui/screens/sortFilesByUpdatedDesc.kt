package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.ai.OrbeFile

/** Sort files most-recently-updated first. */
internal fun sortFilesByUpdatedDesc(files: Iterable<OrbeFile>): List<OrbeFile> =
    files.sortedByDescending { it.updatedAt }
