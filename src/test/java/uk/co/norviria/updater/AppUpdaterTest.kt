package uk.co.norviria.updater

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.updates.UpdateServer
import uk.co.norviria.common.app.appSettingsFolder
import uk.co.norviria.freePort
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

class AppUpdaterTest {
    companion object {
        private val installers = Files.createTempDirectory("installers").toFile()
        private val server: UpdateServer

        init {
            // Must run before anything reads user.home.
            System.setProperty("user.home", Files.createTempDirectory("home").toString())
            File(installers, "app-1.0.0.deb").writeText("current package")
            File(installers, "app-1.1.0.deb").writeText("newer package")
            testFile("signed.exe").copyTo(File(installers, "app-1.2.0.exe"))
            server = UpdateServer(installers, freePort()).start()
        }

        @JvmStatic
        @AfterAll
        fun stopServer() = server.stop()
    }

    private val updater = AppUpdater(server.url, TEST_SUBJECT_CN, TEST_THUMBPRINT)

    /**
     * Checks for updates from version 1.0.0 and returns the single listed installer with the given
     * version.
     */
    private fun update(version: String) = runBlocking {
        updater.checkForUpdate("app", "1.0.0")
        updater.updateDetailsFlow.value!!.getOrThrow()!!.single { it.latestVersion == version }
    }

    @Test
    fun checkForUpdateListsNewerInstallers() = runBlocking {
        updater.checkForUpdate("app", "1.0.0")
        val updates = updater.updateDetailsFlow.value!!.getOrThrow()!!
        // 1.0.0 is not newer than the current version, so it is left out; the rest come newest
        // first.
        assertEquals(listOf("1.2.0", "1.1.0"), updates.map { it.latestVersion })
        assertTrue(updates.all { it.requiresUpdate })
        val sha256 = MessageDigest.getInstance("SHA-256").digest(File(installers, "app-1.1.0.deb").readBytes())
        // The checksum is the lowercase hex SHA-256 of the installer file.
        assertEquals(sha256.joinToString("") { "%02x".format(it) }, updates[1].checksum)
        assertTrue(updates[1].isLinux && updates[0].isWindows)

        updater.checkForUpdate("unknown", "1.0.0")
        assertTrue(updater.updateDetailsFlow.value!!.isFailure)
    }

    @Test
    fun updaterApiReturnsTheNewest() = runBlocking {
        val newest = updater.updateCheckApi.checkForUpdate("app", "1.1.0").getOrThrow()
        assertEquals("1.2.0", newest.latestVersion)
        assertTrue(newest.requiresUpdate)
    }

    @Test
    fun checksumMismatchRemovesTheDownload() = runBlocking {
        val deb = update("1.1.0")
        var progress = 0L to 0L
        val result = updater.installUpdate(deb.copy(checksum = "0".repeat(64))) { read, total -> progress = read to total }
        assertEquals("File checksum mismatch!", result.exceptionOrNull()?.message)
        // "newer package" is 13 bytes, so the whole file was downloaded before the checksum was
        // refused and the file deleted.
        assertEquals(13L to 13L, progress)
        assertFalse(appSettingsFolder().resolve("app-1.1.0.deb").toFile().exists())

        // Appending .zip gives a file type the updater does not install, so the install fails with
        // IllegalArgumentException.
        val unsupported = updater.installUpdate(deb.copy(downloadUrl = deb.downloadUrl + ".zip")) { _, _ -> }
        assertTrue(unsupported.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun windowsInstallerPassesEveryCheckBeforeLaunch() = runBlocking {
        val exe = update("1.2.0")
        // The test root is trusted only while this runs, so the certificate chain check can pass.
        val launch = withTestRootTrusted { updater.installUpdate(exe) { _, _ -> } }
        // Every check passed: only launching the installer fails, as there is no Windows here
        assertTrue(launch.exceptionOrNull()!!.message!!.startsWith("Failed to launch installer"))

        // A different expected thumbprint is enough for the same signed installer to be refused.
        val wrongThumbprint = AppUpdater(server.url, TEST_SUBJECT_CN, "00:11").installUpdate(exe) { _, _ -> }
        assertEquals("Certificate thumbprint mismatch", wrongThumbprint.exceptionOrNull()?.message)
    }
}
