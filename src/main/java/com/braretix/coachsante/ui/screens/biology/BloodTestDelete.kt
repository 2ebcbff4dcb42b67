package com.braretix.coachsante.ui.screens.biology

import com.braretix.coachsante.bio.BloodStore
import com.braretix.coachsante.bio.BloodTest

/** Deletes the test from the store, then navigates back. */
internal suspend fun deleteBloodTest(store: BloodStore, test: BloodTest, onBack: () -> Unit) {
  // onBack runs only after delete returns; if delete throws, onBack is skipped.
  store.delete(test.id)
  onBack()
}
