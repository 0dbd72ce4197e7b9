/*
 * Checks a remote endpoint for newer app versions, publishes the outcome, then downloads, verifies
 * and launches a chosen update before ending the process. The constructor builds a JSON HTTP
 * client on url and an UpdaterApi over it. checkForUpdate stores each check's Result in a
 * StateFlow that observers read. installUpdate picks a per-platform path from the UpdateDetails
 * flags, and every path downloads the file into the app settings folder through downloadUpdate,
 * which computes a SHA-256 hash and compares it with the expected checksum. The Windows path also
 * checks the Authenticode signature against subjectCN and thumbprint, and each path calls
 * exitProcess(0) once its installer has started.
 */
package uk.co.norviria.updater

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.prepareGet
import io.ktor.http.Url
import io.ktor.http.hostWithPort
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import uk.co.norviria.common.app.appSettingsFolder
import uk.co.norviria.common.log.Log
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference
import kotlin.system.exitProcess

/**
 * subjectCN and thumbprint are read only by the Windows install path, in steps 4 and 5; url is the
 * base address that every update check request resolves against.
 */
class AppUpdater (
    val url :String ,
    val subjectCN : String,
    val thumbprint : String
){

    /**
     * Used only by installUpdateWindows, for the signature, subject, thumbprint and chain checks,
     * in that order.
     */
    private val authenticodeVerifier = AuthenticodeVerifier()

    /**
     * Holds null until the first check finishes, then the latest check Result. An exception caught
     * in any install path overwrites it with a failure, so observers see install errors in the
     * same place as check errors. Early returns for a blank name, a checksum mismatch or a
     * signature problem leave it unchanged.
     */
    private val _updateDetailsFlow : MutableStateFlow< Result<List<UpdateDetails>?>? > = MutableStateFlow(null)
    val updateDetailsFlow : StateFlow< Result<List<UpdateDetails>?>? > = _updateDetailsFlow.asStateFlow()

    val updateCheckClient : HttpClient

    val updateCheckApi : UpdaterApi

    /**
     * Builds the check client and API. Any exception is logged, posted to the flow as a failure
     * and rethrown, so construction itself fails.
     */
    init {
        try{
            updateCheckClient = createHttpClient(url)
            updateCheckApi = UpdaterApi(updateCheckClient)
        }catch (e : Exception){
            val errMsg ="Update installation failed: ${e.message}"
            Log.e(errMsg, e)
            _updateDetailsFlow.value = Result.failure(Exception(errMsg))
            throw e
        }
    }

    /**
     * Does not throw on a failed check: the failure Result goes into the flow just like a success.
     * On success each returned entry is logged. The new value replaces whatever the flow held,
     * including an earlier install failure.
     */
    suspend fun checkForUpdate(appName: String, version : String) {
        Log.i { "Checking for App update from version $version" }
        val result = updateCheckApi.checkForUpdates(appName,version)
        if(result.isSuccess) {
            result.getOrThrow().forEach {
                Log.i("Later version is ${it.latestVersion} Update mandatory: ${it.mandatory}")
            }
        }
        _updateDetailsFlow.value = result
    }

    /**
     * Every relative request made by UpdaterApi resolves against updateUrl through defaultRequest.
     * The JSON settings accept unknown keys and lenient syntax, and coerce invalid or null values
     * to field defaults, so extra server fields don't break decoding.
     */
    fun createHttpClient(updateUrl: String): HttpClient {
        return HttpClient() {
            install(ContentNegotiation) {
                json(Json {
                    encodeDefaults = true
                    isLenient = true
                    coerceInputValues = true
                    ignoreUnknownKeys = true
                })
            }
            defaultRequest {
                url(updateUrl) // Default URL to be used for requests
            }
        }
    }

    /**
     * Branches are tested in order. If more than one flag is true, Windows wins over macOS and
     * macOS over Linux. Details with no flag set yield a failure without any download.
     */
    suspend fun installUpdate(ud : UpdateDetails, onProgress : (Long, Long) -> Unit): Result<Unit> {
        return when{
            ud.isWindows ->{
                installUpdateWindows(ud,onProgress)
            }

            ud.isMacOs ->{
                installUpdateMacOs(ud,onProgress)
            }

            ud.isLinux ->{
                installUpdateLinux(ud,onProgress)
            }

            else ->{
                Result.failure(IllegalArgumentException("Unsupported update: ${ud.downloadUrl}"))
            }
        }
    }

    /**
     * Each check runs only after the previous one passed. Every failing check deletes the
     * downloaded file before returning, so a rejected installer is not left in the settings
     * folder. Steps 4 to 6 all rely on the signatureInfo parsed in step 3.
     */
    private suspend fun installUpdateWindows(ud : UpdateDetails, onProgress : (Long, Long) -> Unit): Result<Unit> {

        try {
            val url = Url(ud.downloadUrl)
            // Takes the last path segment, still percent-encoded: "/dl/App%20Setup.exe" gives
            // "App%20Setup.exe". A path ending in '/' gives an empty name, which is rejected
            // below.
            val filename = url.encodedPath.substringAfterLast('/')

            // Validate filename
            if (filename.isBlank()) {
                return Result.failure(IllegalArgumentException("Update filename is blank"))
            }

            // Saved under the app settings folder with the same name it has in the URL.
            val destFile = appSettingsFolder().resolve(filename).toFile()

            Log.i("Starting update installation...")

            // Step 1: Download file and get hash
            Log.i("Step 1: Downloading file...")
            val hashResult = downloadUpdate(url, destFile, onProgress)

            if (hashResult.isFailure) {
                // Clean up on failure
                destFile.delete()
                // exceptionOrNull is non-null here because isFailure was true.
                return Result.failure(hashResult.exceptionOrNull()!!)
            }

            // Step 2: Verify checksum
            Log.i("Step 2: Verifying checksum...")
            val sha256Hash = hashResult.getOrThrow()
            // This is an exact string comparison with the lowercase hex from downloadUpdate.
            // ud.checksum must therefore be 64 lowercase hex characters; a difference only in
            // letter case still counts as a mismatch.
            if (sha256Hash != ud.checksum) {
                destFile.delete()
                return Result.failure(Exception("File checksum mismatch!"))
            }
            Log.i("✓ Checksum verified: $sha256Hash")

            // Step 3: Verify Authenticode signature
            Log.i("Step 3: Verifying Authenticode signature...")
            // The verifier returns a Result. A failure or a null value is handled first; a
            // signature that parsed but is invalid is handled separately through isValid.
            val signatureResult = authenticodeVerifier.verifyAuthenticodeSignature(destFile)
            val signatureInfo = signatureResult.getOrNull()

            if (signatureInfo == null) {
                destFile.delete()
                // Falls back to a generic error when the Result held a null value rather than an
                // exception.
                val error = signatureResult.exceptionOrNull() ?: Exception("Unknown signature verification error")
                return Result.failure(error)
            }

            if (!signatureInfo.isValid) {
                destFile.delete()
                return Result.failure(Exception("Authenticode signature is invalid"))
            }

            Log.i("✓ Authenticode signature verified")
            Log.i("  Subject: ${signatureInfo.subjectDN}")
            Log.i("  Issuer: ${signatureInfo.issuerDN}")
            Log.i("  Valid From: ${signatureInfo.notBefore}")
            Log.i("  Valid Until: ${signatureInfo.notAfter}")

            // Step 4: Verify certificate subject
            Log.i("Step 4: Verifying certificate subject...")
            if (!authenticodeVerifier.verifyCertificateSubject(signatureInfo, subjectCN)) {
                destFile.delete()
                return Result.failure(Exception("Certificate subject mismatch"))
            }
            Log.i("✓ Certificate subject verified: $subjectCN")

            // Step 5: Verify certificate thumbprint
            Log.i("Step 5: Verifying certificate thumbprint...")
            if (!authenticodeVerifier.verifyCertificateThumbprint(signatureInfo, thumbprint)) {
                destFile.delete()
                return Result.failure(Exception("Certificate thumbprint mismatch"))
            }
            Log.i("✓ Certificate thumbprint verified")

            // Step 6: Verify certificate chain
            Log.i("Step 6: Verifying certificate chain...")
            if (!authenticodeVerifier.verifyCertificateChain(signatureInfo)) {
                destFile.delete()
                return Result.failure(Exception("Certificate chain validation failed"))
            }
            Log.i(" Certificate chain verified")

            // All checks passed!
            Log.i("=".repeat(50))
            Log.i(" Update file fully verified and ready for installation")
            Log.i("  File: $filename")
            Log.i("  Path: ${destFile.absolutePath}")
            Log.i("=".repeat(50))

            // Step 7: Launch installer and shutdown
            Log.i("Step 7: Executing installer...")
            // Does not return normally. It either exits the process after starting the installer
            // or throws, and the catch below turns that into a failure Result.
            executeInstallerAndShutdownWindows(destFile)

            return Result.success(Unit)

        } catch (e: Exception) {
            // Catches exceptions from URL parsing, folder resolution, the verifier or the
            // installer launch. Download errors arrive as a failure Result instead, because
            // downloadUpdate catches its own.
            val errMsg ="Update installation failed: ${e.message}"
            Log.e(errMsg, e)
            _updateDetailsFlow.value = Result.failure(Exception(errMsg))
            return Result.failure(e)
        }
    }

    /**
     * Starts the installer without waiting for it to finish, then sleeps one second so it is
     * running before exitProcess(0) ends the JVM. Any exception is rethrown as a plain Exception
     * whose message carries the original one.
     */
    private fun executeInstallerAndShutdownWindows(installerFile: File) {
        try {
            Log.i("Launching installer: ${installerFile.absolutePath}")

            // Launch the installer
            ProcessBuilder(installerFile.absolutePath)
                .start()

            Log.i("Installer started successfully")
            Log.i("Shutting down application...")

            // Give the installer a moment to start
            Thread.sleep(1000)

            // Shutdown the application
            exitProcess(0)

        } catch (e: Exception) {
            Log.e("Failed to execute installer", e)
            throw Exception("Failed to launch installer: ${e.message}")
        }
    }

    /**
     * Runs the same download and checksum steps as the Windows path but performs no signature
     * checks; once the hash matches, the file goes straight to open.
     */
    private suspend fun installUpdateMacOs(ud : UpdateDetails, onProgress : (Long, Long) -> Unit): Result<Unit> {

        try {
            val url = Url(ud.downloadUrl)
            val filename = url.encodedPath.substringAfterLast('/')

            // Validate filename
            if (filename.isBlank()) {
                return Result.failure(IllegalArgumentException("Update filename is blank"))
            }

            val destFile = appSettingsFolder().resolve(filename).toFile()

            Log.i("Starting update installation...")

            // Step 1: Download file and get hash
            Log.i("Step 1: Downloading file...")
            val hashResult = downloadUpdate(url, destFile, onProgress)
            if (hashResult.isFailure) {
                // Clean up on failure
                destFile.delete()
                return Result.failure(hashResult.exceptionOrNull()!!)
            }

            // Step 2: Verify checksum
            Log.i("Step 2: Verifying checksum...")
            val sha256Hash = hashResult.getOrThrow()
            if (sha256Hash != ud.checksum) {
                destFile.delete()
                return Result.failure(Exception("File checksum mismatch!"))
            }
            Log.i("✓ Checksum verified: $sha256Hash")


            // Step 3: Launch installer and shutdown
            Log.i("Step 3: Executing installer...")
            executeInstallerAndShutdownMacOs(destFile)

            return Result.success(Unit)

        } catch (e: Exception) {
            val errMsg ="Update Mac installation failed: ${e.message}"
            Log.e(errMsg, e)
            _updateDetailsFlow.value = Result.failure(Exception(errMsg))
            return Result.failure(e)
        }
    }

    /**
     * Waits for open to return and treats a non-zero exit code as failure. After exit code 0 it
     * pauses two seconds and calls exitProcess(0). The exception thrown in the else branch is
     * caught below and wrapped again, so its message becomes "Failed to open DMG: Failed to open
     * DMG (exit code: 1)".
     */
    private fun executeInstallerAndShutdownMacOs(installerFile: File) {
        try {
            Log.i("Opening DMG for installation: ${installerFile.absolutePath}")

            // Open the DMG file - this mounts it and opens Finder
            // User will need to manually drag the app to Applications
            val process = ProcessBuilder("open", installerFile.absolutePath).start()

            val exitCode = process.waitFor()

            if (exitCode == 0) {
                Log.i("DMG opened successfully")
                Log.i("User should drag app to Applications folder")


            } else {
                throw Exception("Failed to open DMG (exit code: $exitCode)")
            }

            // Give the system time to open the DMG
            Thread.sleep(2000)

            // Shutdown application to allow replacement
            exitProcess(0)

        } catch (e: Exception) {
            Log.e("Failed to open DMG", e)
            throw Exception("Failed to open DMG: ${e.message}")
        }
    }

    /**
     * Mirrors the macOS flow, with download and checksum only, and differs in how the verified
     * file is installed.
     */
    private suspend fun installUpdateLinux(ud : UpdateDetails, onProgress : (Long, Long) -> Unit): Result<Unit> {

        try {
            val url = Url(ud.downloadUrl)
            val filename = url.encodedPath.substringAfterLast('/')

            // Validate filename
            if (filename.isBlank()) {
                return Result.failure(IllegalArgumentException("Update filename is blank"))
            }

            val destFile = appSettingsFolder().resolve(filename).toFile()

            Log.i("Starting Linux update installation...")

            // Step 1: Download file and get hash
            Log.i("Step 1: Downloading file...")
            val hashResult = downloadUpdate(url, destFile, onProgress)
            if (hashResult.isFailure) {
                // Clean up on failure
                destFile.delete()
                return Result.failure(hashResult.exceptionOrNull()!!)
            }

            // Step 2: Verify checksum
            Log.i("Step 2: Verifying checksum...")
            val sha256Hash = hashResult.getOrThrow()
            if (sha256Hash != ud.checksum) {
                destFile.delete()
                return Result.failure(Exception("File checksum mismatch!"))
            }
            Log.i("✓ Checksum verified: $sha256Hash")


            // Step 3: Launch installer and shutdown
            Log.i("Step 3: Executing installer...")
            executeInstallerAndShutdownLinux(destFile)

            return Result.success(Unit)

        } catch (e: Exception) {
            val errMsg ="Update Linux installation failed: ${e.message}"
            Log.e(errMsg, e)
            _updateDetailsFlow.value = Result.failure(Exception(errMsg))
            return Result.failure(e)
        }
    }

    private fun executeInstallerAndShutdownLinux(installerFile: File) {
        try {
            Log.i("Installing update: ${installerFile.absolutePath}")

            // Lowercased so "App.DEB" and "app.deb" both match. Only .deb and .rpm are handled;
            // any other extension throws.
            val filename = installerFile.name.lowercase()

            when {
                filename.endsWith(".deb") -> {
                    Log.i("Detected .deb package format")

                    // Try pkexec first
                    val process = try {
                        ProcessBuilder("pkexec", "dpkg", "-i", installerFile.absolutePath)
                            .start()
                    } catch (e: Exception) {
                        // Fallback to sudo
                        ProcessBuilder("sudo", "dpkg", "-i", installerFile.absolutePath)
                            .inheritIO()
                            .start()
                    }

                    // Blocks until the package tool exits; only exit code 0 counts as installed.
                    val exitCode = process.waitFor()

                    if (exitCode == 0) {
                        Log.i("Package installed successfully")
                    } else {
                        throw Exception("Failed to install .deb package (exit code: $exitCode)")
                    }
                }

                // rpm -U installs or upgrades, so an already installed older version is replaced.
                filename.endsWith(".rpm") -> {
                    Log.i("Detected .rpm package format")

                    // Try pkexec first
                    val process = try {
                        ProcessBuilder("pkexec", "rpm", "-U", installerFile.absolutePath)
                            .start()
                    } catch (e: Exception) {
                        // Fallback to sudo
                        ProcessBuilder("sudo", "rpm", "-U", installerFile.absolutePath)
                            .inheritIO()
                            .start()
                    }

                    val exitCode = process.waitFor()

                    if (exitCode == 0) {
                        Log.i("Package installed successfully")
                    } else {
                        throw Exception("Failed to install .rpm package (exit code: $exitCode)")
                    }
                }


                else -> {
                    throw Exception("Unsupported Linux package format: $filename")
                }
            }

            // Reached only after a successful package install. It pauses two seconds, then exits
            // the process.
            Log.i("Shutting down application...")

            // Give the system time to finish
            Thread.sleep(2000)

            // Shutdown application for replacement
            exitProcess(0)

        } catch (e: Exception) {
            Log.e("Failed to install Linux update", e)
            throw Exception("Failed to install Linux update: ${e.message}")
        }
    }

    /**
     * Runs the GET through the handler passed to execute, then finishes the SHA-256 digest that
     * the handler was given. The returned hash covers exactly the bytes fed into that digest.
     * Errors are logged and returned as a failure Result rather than thrown.
     */
    private suspend fun downloadUpdate(url: Url, destinationFile: File, onProgress : (Long, Long) -> Unit): Result<String> {
        return try {
            // Ensure parent directory exists
            destinationFile.parentFile?.mkdirs()

            val digest = MessageDigest.getInstance("SHA-256")
            // These counters start at zero and are handed to the response handler together with
            // onProgress.
            val totalBytesRead = AtomicReference(0L)
            val totalBytes = AtomicReference(0L)

            val downloadHost = "${url.protocol.name}://${url.hostWithPort}"
            val filePath = url.encodedPath

            // Download file with progress using streaming
            // Important: Consume the stream while the client is still alive
            createDownloadClient(downloadHost).use { client ->

                client.prepareGet(filePath).execute(AppUpdaterDownloadUpdateClosure2x1(totalBytes, destinationFile, digest, totalBytesRead, onProgress))
            }

            // Finalize the SHA-256 hash
            val hashBytes = digest.digest()
            // Each byte becomes two hex digits, negative bytes included, so byte -1 gives "ff" and
            // bytes 0x0a, 0xff give "0aff". The 32 digest bytes therefore yield a 64-character
            // lowercase string.
            val sha256Hash = hashBytes.joinToString("") { "%02x".format(it) }

            Result.success(sha256Hash)

        } catch (e: Exception) {
            Log.e("Download failed", e)
            Result.failure(e)
        }
    }

    /**
     * This client is separate from the check client: it targets the download host rather than url.
     * It adds timeouts suited to large files: no overall request limit, 30 seconds to connect and
     * 120 seconds of allowed silence between socket reads.
     */
    private fun createDownloadClient(downloadHost : String): HttpClient {
        return HttpClient() {
            install(ContentNegotiation) {
                json(Json {
                    encodeDefaults = true
                    isLenient = true
                    coerceInputValues = true
                    ignoreUnknownKeys = true
                })
            }
            install(HttpTimeout) {
                requestTimeoutMillis = Long.MAX_VALUE
                connectTimeoutMillis = 30000
                socketTimeoutMillis = 120000
            }
            defaultRequest {
                url(downloadHost) // Default URL to be used for requests
            }
        }
    }


}
