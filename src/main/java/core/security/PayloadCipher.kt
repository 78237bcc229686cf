/*
 * Turns text into Base64 of an IV plus AES-GCM ciphertext, and back again. Both directions use one
 * per-app key from getKey and one layout: the first 12 bytes are the IV, and the rest is the
 * ciphertext with its 128-bit tag. Keys are read by app id from private preferences; on first
 * need, a 256-bit key is generated and stored there.
 */
package core.security

import android.content.Context
import android.util.Base64
import core.model.SdkInstance
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Ciphers stored columns with AES-GCM under a key generated once per app id and kept in the app's
 * preferences. Text passes through unchanged when the instance's storage encryption is off.
 */
object PayloadCipher {

    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_LENGTH = 12
    private const val PREF_NAME = "core_storage_keys"

    fun encrypt(context: Context, sdkInstance: SdkInstance, text: String): String {
        if (!isEncryptionEnabled(sdkInstance)) return text
        // GCM needs a distinct IV for each encryption under the same key, so a fresh random IV is
        // drawn on every call.
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getKey(context, sdkInstance.initConfig.appId), GCMParameterSpec(128, iv))
        // Example: 5 bytes of text give 12 IV bytes + 5 ciphertext bytes + 16 tag bytes = 33
        // bytes, which Base64 encodes as 44 characters.
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun decrypt(context: Context, sdkInstance: SdkInstance, text: String): String {
        if (!isEncryptionEnabled(sdkInstance)) return text
        val bytes = Base64.decode(text, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getKey(context, sdkInstance.initConfig.appId),
            GCMParameterSpec(128, bytes, 0, IV_LENGTH)
        )
        // doFinal throws if the tag does not verify, for example when the text was altered or was
        // encrypted under another key.
        return String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH), Charsets.UTF_8)
    }

    private fun isEncryptionEnabled(sdkInstance: SdkInstance): Boolean =
        sdkInstance.initConfig.storageSecurityConfig.storageEncryptionConfig.isEncryptionEnabled

    /**
     * Synchronized so that two concurrent first calls for one app id cannot each generate and
     * store a different key.
     */
    @Synchronized
    private fun getKey(context: Context, appId: String): SecretKey {
        val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val stored = preferences.getString(appId, null)
        return if (stored != null) {
            SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
        } else {
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also {
                preferences.edit().putString(appId, Base64.encodeToString(it.encoded, Base64.NO_WRAP)).apply()
            }
        }
    }
}
