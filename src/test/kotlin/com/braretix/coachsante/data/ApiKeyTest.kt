package com.braretix.coachsante.data

import android.app.Application
import com.braretix.coachsante.data.prefs.ApiKeyRepository
import com.braretix.coachsante.data.prefs.KeyStoreCrypto
import com.braretix.coachsante.data.prefs.SettingsStore
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The API key as AppContainer keeps it: AES/GCM with a key in the (stand-in) Android Keystore, stored in the settings. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiKeyTest {
    @Test fun keyIsStoredEncryptedReadBackAndForgotten() = runBlocking {
        FakeAndroidKeyStoreProvider.install()
        val settings = SettingsStore(RuntimeEnvironment.getApplication())
        val keys = ApiKeyRepository(settings.apiKeySlot, KeyStoreCrypto())
        keys.save("  sk-ant-0123456789abcdef  ")
        val stored = settings.apiKeySlot.read()!!
        assertFalse(stored.contains("sk-ant"))
        assertEquals("sk-ant-0123456789abcdef", keys.get())
        assertEquals("sk-ant-…cdef", keys.preview())
        assertTrue(keys.hasKey.first())
        // Same text, new IV: two encryptions differ.
        assertNotEquals(KeyStoreCrypto().encrypt("x"), KeyStoreCrypto().encrypt("x"))
        keys.delete()
        assertNull(keys.get())
        assertFalse(keys.hasKey.first())
    }
}
