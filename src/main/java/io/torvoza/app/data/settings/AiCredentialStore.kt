package io.torvoza.app.data.settings

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Keeps the AI provider's API key on this device only, in private preferences, encrypted with an
 * AES-GCM key held in the Android Keystore (as CloudCredentialStore keeps its token).
 */
class AiCredentialStore(context: Context) {
    private companion object {
        const val KEY_CIPHERTEXT = "ciphertext"
        const val KEY_IV = "iv"
        const val KEY_ALIAS = "torvoza.ai.api_key.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }

    private val preferences: SharedPreferences =
        context.getSharedPreferences("torvoza_ai_credentials", Context.MODE_PRIVATE)

    fun hasApiKey(): Boolean = apiKey() != null

    /**
     * Null when no key is stored or it can't be decrypted; blank plaintext counts as absent.
     */
    fun apiKey(): String? = runCatching {
        val ciphertextText = preferences.getString(KEY_CIPHERTEXT, null) ?: return null
        val ivText = preferences.getString(KEY_IV, null) ?: return null
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, Base64.decode(ivText, Base64.NO_WRAP)))
        }
        cipher.doFinal(Base64.decode(ciphertextText, Base64.NO_WRAP)).toString(Charsets.UTF_8)
    }.getOrNull()?.takeIf(String::isNotBlank)

    // Null or blank deletes the stored key; otherwise the cipher picks a fresh IV, stored beside it.
    fun setApiKey(value: String?) {
        if (value.isNullOrBlank()) {
            preferences.edit().remove(KEY_CIPHERTEXT).remove(KEY_IV).apply()
            return
        }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, secretKey()) }
        val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        preferences.edit()
            .putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .putString(KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .apply()
    }

    private fun secretKey(): SecretKey = keystoreSecretKey(KEY_ALIAS)
}
