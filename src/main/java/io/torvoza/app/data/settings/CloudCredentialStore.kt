/*
 * Keeps the cloud login in private SharedPreferences, with the session token encrypted by an
 * AES-GCM key from the Android Keystore and stored next to the username, expiry and auto-backup
 * flag. saveSession encrypts the token and stores the ciphertext and IV as Base64. session reads
 * them back, decrypts with the same keystore key, and returns null for anything missing, expired
 * or undecryptable. clearSession removes the login entries but keeps the auto-backup choice.
 */
package io.torvoza.app.data.settings

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class CloudCredentialStore(context: Context) {
    private companion object {
        const val KEY_USERNAME = "username"
        const val KEY_EXPIRES_AT = "expires_at"
        const val KEY_CIPHERTEXT = "ciphertext"
        const val KEY_IV = "iv"
        const val KEY_AUTO_BACKUP = "auto_backup"
        const val KEY_ALIAS = "torvoza.cloud.session.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }

    private val preferences: SharedPreferences =
        context.getSharedPreferences("torvoza_cloud_credentials", Context.MODE_PRIVATE)

    /**
     * Returns null rather than throwing, because the early returns leave the function directly and
     * runCatching catches any other exception. expiresAt is treated as epoch seconds, since it is
     * compared with the current time divided by 1000, and an expired entry stays stored but is
     * ignored.
     */
    fun session(): CloudSession? = runCatching {
        val username = preferences.getString(KEY_USERNAME, null)?.takeIf(String::isNotBlank) ?: return null
        val expiresAt = preferences.getLong(KEY_EXPIRES_AT, 0L)
        if (expiresAt <= System.currentTimeMillis() / 1000L) return null
        CloudSession(username, decryptToken() ?: return null, expiresAt)
    }.getOrNull()

    fun saveSession(session: CloudSession) {
        // Initialising for encryption without parameters lets the cipher pick a fresh IV, and that
        // IV must be saved to decrypt later.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, secretKey()) }
        val ciphertext = cipher.doFinal(session.token.toByteArray(Charsets.UTF_8))
        // Auto-backup is set to on only when no choice is stored yet, so a later login keeps an
        // earlier opt-out.
        preferences.edit()
            .putString(KEY_USERNAME, session.username)
            .putLong(KEY_EXPIRES_AT, session.expiresAt)
            .putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .putString(KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .apply { if (!preferences.contains(KEY_AUTO_BACKUP)) putBoolean(KEY_AUTO_BACKUP, true) }
            .apply()
    }

    fun clearSession() {
        preferences.edit()
            .remove(KEY_USERNAME)
            .remove(KEY_EXPIRES_AT)
            .remove(KEY_CIPHERTEXT)
            .remove(KEY_IV)
            .apply()
    }

    fun autoBackupEnabled(): Boolean = preferences.getBoolean(KEY_AUTO_BACKUP, true)

    fun setAutoBackupEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_AUTO_BACKUP, enabled).apply()
    }

    /**
     * Needs both Base64 entries and the same keystore key, and a changed key or altered data makes
     * GCM verification fail. That failure, or a blank result, yields null.
     */
    private fun decryptToken(): String? = runCatching {
        val ciphertextText = preferences.getString(KEY_CIPHERTEXT, null) ?: return null
        val ivText = preferences.getString(KEY_IV, null) ?: return null
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, Base64.decode(ivText, Base64.NO_WRAP)))
        }
        cipher.doFinal(Base64.decode(ciphertextText, Base64.NO_WRAP)).toString(Charsets.UTF_8)
    }.getOrNull()?.takeIf(String::isNotBlank)

    private fun secretKey(): SecretKey = keystoreSecretKey(KEY_ALIAS)
}

/**
 * Reuses the AES-GCM key under alias in the Android Keystore or creates it. Changing an alias makes
 * what was stored under it unreadable.
 */
internal fun keystoreSecretKey(alias: String): SecretKey {
    // The keystore must be loaded before any key lookup.
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
        KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
    )
    return generator.generateKey()
}
