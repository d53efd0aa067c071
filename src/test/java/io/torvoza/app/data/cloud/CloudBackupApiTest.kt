/*
 * Exercises CloudBackupApi against CloudBackupStub, whose clock reads the test's now field, so
 * token expiry can be moved by hand. The failure helper turns a thrown call into its message, so
 * the server's refusal text can be compared.
 */
package io.torvoza.app.data.cloud

import io.torvoza.stubs.CloudBackupStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class CloudBackupApiTest {
    private var now = 1_800_000_000L
    /**
     * A 200-byte quota and a one-hour token life keep the quota and expiry cases small.
     */
    private val server = CloudBackupStub(inviteCode = "TORVOZA-INVITE", quotaBytes = 200, tokenTtlSeconds = 3600, clock = { now })
    private var verified = 0
    /**
     * Counts the uploads the server accepted; refused uploads leave it unchanged.
     */
    private val api = CloudBackupApi(baseUrl = server.url, onUploadVerified = { verified++ })

    @After
    fun stop() = server.close()

    /**
     * fail throws an AssertionError, which is not an Exception, so a call that unexpectedly
     * succeeds fails the test instead of returning a message.
     */
    private fun failure(block: suspend () -> Unit): String = runBlocking {
        try {
            block()
            fail("expected the call to throw")
            ""
        } catch (error: Exception) {
            error.message.orEmpty()
        }
    }

    @Test
    fun backupsGoUpAndComeBackDuplicatesAreNotStoredTwice() = runBlocking {
        val registered = api.register("mia", "secret-pass", "TORVOZA-INVITE")
        assertEquals("mia", registered.session.username)
        // Expiry is the stub clock plus the one-hour life.
        assertEquals(now + 3600, registered.session.expiresAt)
        val token = api.login("mia", "secret-pass").session.token
        val backup = """{"schemaVersion":4,"words":["abandon"]}"""

        val first = api.uploadBackup(token, backup, "1.0.0", "Pixel 8")
        assertTrue(first.created)
        // The size is the UTF-8 byte length of the uploaded text, and the schema version is read
        // from it.
        assertEquals(backup.toByteArray().size.toLong(), first.backup.sizeBytes)
        assertEquals(4, first.backup.schemaVersion)
        val again = api.uploadBackup(token, backup, "1.0.0", "Pixel 8")
        // Uploading the same text again reuses the stored item; the callback still runs, so
        // verified reaches 2.
        assertFalse(again.created)
        assertEquals(first.backup, again.backup)
        assertEquals(2, verified)

        val list = api.listBackups(token)
        assertEquals(listOf(first.backup), list.backups)
        // The account reports the quota, the bytes used and one backup.
        assertEquals(CloudAccount("mia", 200, backup.toByteArray().size.toLong(), 1), list.account)
        assertEquals(backup, api.downloadBackup(token, first.backup.id))

        api.deleteBackup(token, first.backup.id)
        assertEquals(emptyList<CloudBackupItem>(), api.listBackups(token).backups)
        assertEquals("备份不存在", failure { api.downloadBackup(token, first.backup.id) })
        api.logout(token)
        // A second logout with the same token does not throw.
        api.logout(token)
        assertEquals("登录已过期，请重新登录", failure { api.listBackups(token) })
    }

    @Test
    fun refusalsCarryTheServersMessage() = runBlocking {
        assertEquals("邀请码无效", failure { api.register("mia", "secret-pass", "") })
        val token = api.register("mia", "secret-pass", "TORVOZA-INVITE").session.token
        assertEquals("用户名已被注册", failure { api.register("mia", "other", "TORVOZA-INVITE") })
        assertEquals("用户名或密码错误", failure { api.login("mia", "wrong-pass") })
        // An unknown user gets the same refusal as a wrong password.
        assertEquals("用户名或密码错误", failure { api.login("nobody", "secret-pass") })

        api.uploadBackup(token, "x".repeat(150), "1.0.0", "Pixel 8")
        // 150 bytes are stored, and 60 more would make 210, above the 200 quota.
        assertEquals("云端空间不足，请先删除旧备份", failure { api.uploadBackup(token, "y".repeat(60), "1.0.0", "Pixel 8") })
        assertEquals(1, verified)

        // Moving the clock to exactly the expiry time already counts as expired.
        now += 3600
        assertEquals("登录已过期，请重新登录", failure { api.listBackups(token) })
    }
}
