package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.bio.HealthDoc
import com.braretix.coachsante.bio.HealthDocStore

/** Delete the open document, then clear the open document. */
internal suspend fun deleteHealthDocAndClose(
    docStore: HealthDocStore, doc: HealthDoc, openDoc: MutableState<HealthDoc?>,
) { docStore.delete(doc); openDoc.value = null }
