// Stand-in for the device: the "AndroidKeyStore" JCA provider, which neither the JVM nor Robolectric has.
// Keys live in memory only. Used by the tests and by the start command (tools/Start.kt).
package com.braretix.coachsante.stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * In-memory stand-in for the "AndroidKeyStore" JCA provider (no such provider exists on the JVM or under
 * Robolectric). Supports what app code typically does: KeyStore.getInstance("AndroidKeyStore").load(null),
 * getKey/getEntry/containsAlias/deleteEntry, and KeyGenerator.getInstance("AES", "AndroidKeyStore")
 * initialised with a KeyGenParameterSpec (alias + key size read reflectively, so the class works whatever
 * class loader loaded android.security.keystore.KeyGenParameterSpec). Keys are plain AES SecretKeySpec
 * keys, so Cipher "AES/GCM/NoPadding" from any provider accepts them.
 */
class FakeAndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Spi::class.java.name)
        put("KeyGenerator.AES", AesGen::class.java.name)
        put("KeyGenerator.HmacSHA256", HmacGen::class.java.name)
    }

    companion object {
        val keys = ConcurrentHashMap<String, Pair<Key, Date>>()
        /** Call once before app code runs (idempotent). */
        @JvmStatic fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(FakeAndroidKeyStoreProvider())
        }
    }

    class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key to Date() }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            (keys[alias]?.first as? SecretKey)?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            require(entry is KeyStore.SecretKeyEntry) { "only secret keys" }
            keys[alias] = entry.secretKey to Date()
        }
        override fun engineEntryInstanceOf(alias: String, entryClass: Class<out KeyStore.Entry>) =
            keys.containsKey(alias) && entryClass == KeyStore.SecretKeyEntry::class.java
    }

    abstract class Gen(private val algorithm: String, private val defaultBits: Int) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = defaultBits
        private var random: SecureRandom? = null
        override fun engineInit(random: SecureRandom?) { this.random = random }
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; this.random = random }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // android.security.keystore.KeyGenParameterSpec: getKeystoreAlias(), getKeySize() (-1 = default)
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            bits = if (size > 0) size else defaultBits
            this.random = random
        }
        override fun engineGenerateKey(): SecretKey {
            val g = javax.crypto.KeyGenerator.getInstance(algorithm, "SunJCE")
            if (random != null) g.init(bits, random) else g.init(bits)
            val key = g.generateKey()
            alias?.let { keys[it] = key to Date() }
            return key
        }
    }
    class AesGen : Gen("AES", 256)
    class HmacGen : Gen("HmacSHA256", 256)
}
