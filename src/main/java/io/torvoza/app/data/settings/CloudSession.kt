/*
 * Login held by CloudCredentialStore, with expiresAt in epoch seconds and the token stored
 * encrypted.
 */
package io.torvoza.app.data.settings

data class CloudSession(
    val username: String,
    val token: String,
    val expiresAt: Long
)
