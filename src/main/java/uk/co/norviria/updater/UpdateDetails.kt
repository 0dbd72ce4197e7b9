/*
 * Holds one update-check result, read as serialized data, and infers the installer platform from
 * the download URL's extension. Its companion packs dotted versions into integers and back.
 */
package uk.co.norviria.updater

import kotlinx.serialization.Serializable

@Serializable
data class UpdateDetails(
    val userTrack: String,
    val latestVersion: String,
    val requiresUpdate: Boolean = false,
    val mandatory: Boolean = false,
    val downloadUrl: String = "",
    val checksum: String = "",
    val releaseNotes: String = "",
) {
    /**
     * The extension match ignores case, and an empty downloadUrl leaves all three platform flags
     * false.
     */
    val isWindows = listOf(".exe", ".msi").any { downloadUrl.lowercase().endsWith(it) }
    val isMacOs = listOf(".dmg", ".pkg").any { downloadUrl.lowercase().endsWith(it) }
    val isLinux = listOf(".deb", ".rpm").any { downloadUrl.lowercase().endsWith(it) }

    companion object {
        // Encodes "major.minor.patch" as major * 10000 + minor * 100 + patch
        fun versionStringToInt(str: String) = str
            .split(".")
            .map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
            .let {
                // Before this step, non-digit characters are removed from each part and empty
                // parts count as 0. For example, "v2.5" becomes [2, 5], which gives 20500.
                when (it.size) {
                    1 -> it[0] * 10000
                    2 -> (it[0] * 10000) + (it[1] * 100)
                    3 -> (it[0] * 10000) + (it[1] * 100) + it[2]
                    else -> throw IllegalStateException("Invalid version string: $str")
                }
            }

        /**
         * This reverses versionStringToInt: 10203 becomes "1.2.3". The result always has three
         * parts, so "2" comes back as "2.0.0".
         */
        fun versionIntToString(value: Int) =
            when (value) {
                in 0..<100 -> "0.0.${value}"
                in 100..<10000 -> "0.${value / 100}.${value % 100}"
                in 10000..<1000000 -> "${value / 10000}.${(value / 100) % 100}.${value % 100}"
                else -> throw IllegalStateException("Invalid version value: $value")
            }
    }
}
