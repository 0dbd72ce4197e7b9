/*
 * Checks the version codes and platform flags of UpdateDetails. A version string becomes
 * major*10000 + minor*100 + patch: a leading v is dropped and a missing part counts as 0. Codes
 * turn back into dotted strings. Four parts, or the code 1000000, throw IllegalStateException. The
 * platform comes from the download URL's extension, in any letter case.
 */
package uk.co.norviria.updater

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UpdateDetailsTest {
    @Test
    fun versionsConvertBothWays() {
        assertEquals(10203, UpdateDetails.versionStringToInt("1.2.3"))
        assertEquals(20100, UpdateDetails.versionStringToInt("v2.1"))
        assertEquals("1.2.3", UpdateDetails.versionIntToString(10203))
        assertEquals("0.1.5", UpdateDetails.versionIntToString(105))
        assertThrows<IllegalStateException> { UpdateDetails.versionStringToInt("1.2.3.4") }
        assertThrows<IllegalStateException> { UpdateDetails.versionIntToString(1000000) }
    }

    @Test
    fun platformComesFromTheDownloadUrl() {
        val exe = UpdateDetails("stable", "1.0.0", downloadUrl = "http://host/app-1.0.0.EXE")
        assertTrue(exe.isWindows)
        assertFalse(exe.isLinux || exe.isMacOs)
        assertTrue(UpdateDetails("stable", "1.0.0", downloadUrl = "http://host/app.pkg").isMacOs)
        assertTrue(UpdateDetails("stable", "1.0.0", downloadUrl = "http://host/app.rpm").isLinux)
    }
}
