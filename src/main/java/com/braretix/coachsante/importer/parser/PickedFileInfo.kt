package com.braretix.coachsante.importer.parser

/** Metadata about the user-picked file, used for its size and as a format hint. */
data class PickedFileInfo(val displayName: String, val size: Long)
