/*
 * Runs UpdateChecker against a local UpdateServerStub that serves a temporary version.json. A
 * newer version gives Available, an equal one gives Current, and a different applicationId gives
 * Failed. An unforced check returns the last result, and a failed forced check does not replace
 * it.
 */
package io.torvoza.app.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import io.torvoza.stubs.UpdateServerStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckerTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Every field comes from versionCode. For example, 5 gives versionName "1.5.0", sha256 "9f2c5"
     * and page ".../torvoza/5".
     */
    private fun publish(file: File, versionCode: Int) = file.writeText(
        """{"applicationId":"io.torvoza.app","versionCode":$versionCode,"versionName":"1.$versionCode.0",""" +
            """"sha256":"9f2c$versionCode","page":"https://downloads.example/torvoza/$versionCode"}"""
    )

    @Test
    fun newerSameAndUnreachableServer() = runBlocking {
        val file = folder.newFile("version.json").also { publish(it, 5) }
        val server = UpdateServerStub(file)
        val checker = UpdateChecker(ApplicationProvider.getApplicationContext(), server.url)

        val newer = AppUpdateInfo("1.5.0", 5, "9f2c5", "https://downloads.example/torvoza/5")
        assertEquals(UpdateCheckResult.Available(newer), checker.check(4, "io.torvoza.app", force = true))
        assertEquals(UpdateCheckResult.Current, checker.check(5, "io.torvoza.app", force = true))
        assertTrue(checker.check(4, "other.app", force = true) is UpdateCheckResult.Failed)

        // a check that is not forced keeps what the last one found; a forced one asks again
        publish(file, 6)
        // The file now says 6, but this unforced check still returns Current, the stored result of
        // the forced check with 5.
        assertEquals(UpdateCheckResult.Current, checker.check(5, "io.torvoza.app", force = false))
        assertEquals(6, (checker.check(5, "io.torvoza.app", force = true) as UpdateCheckResult.Available).info.versionCode)

        server.close()
        assertTrue(checker.check(5, "io.torvoza.app", force = true) is UpdateCheckResult.Failed)
        // The server is gone, yet an unforced check still returns the version-6 result found
        // before the failure.
        assertEquals(6, (checker.check(5, "io.torvoza.app", force = false) as UpdateCheckResult.Available).info.versionCode)
    }
}
