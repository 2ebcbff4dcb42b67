/*
 * Declares a string-in, string-out contract for protecting secrets: encrypt yields an encoded
 * string, decrypt takes one back, and destroyKey discards the key.
 */
package com.braretix.coachsante.data.prefs

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Chiffrement de chaînes secrètes. */
interface SecretCipher {
    fun encrypt(plain: String): String

    /**
     * For Java callers these become checked exceptions they must catch or declare; Kotlin callers
     * are not forced to handle them, and encrypt declares none.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun decrypt(encoded: String): String
    fun destroyKey()
}
