package example

import kotlinx.coroutines.runBlocking
import uk.co.norviria.auth.OAuthPKCEManager
import uk.co.norviria.updater.AppUpdater

// One short use of the library, as an application would join it. Settings are system properties; the defaults
// match the stand-ins of stubs/. See README, "Run the example".
private fun setting(name: String, default: String): String = System.getProperty("example.$name", default)

fun main() = runBlocking {
    val manager = OAuthPKCEManager(
        setting("keycloakUrl", "http://localhost:8180"),
        setting("realm", "norviria"),
        setting("clientId", "security-app"),
        setting("redirectPort", "8765").toInt(),
    )

    // 1. Sign in through the browser
    val login = manager.getAuthorizationCodeLogin()
    println("Signed in: ${login.name} <${login.email}>, token valid: ${login.tokenValidationResult.isValid}")

    // 2. Hear Keycloak's back-channel logouts
    manager.initializeBackchannelLogout { user -> println("Back-channel logout of user $user") }

    // 3. Refresh the login
    val refreshed = manager.refreshLogin(login.token!!.refreshToken)
    println("Refreshed, token valid: ${refreshed?.tokenValidationResult?.isValid}")

    // 4. Check for updates
    val updater = AppUpdater(
        setting("updateUrl", "http://localhost:8181/updates/"),
        setting("subjectCN", "Norviria Test Code Signing"),
        setting("thumbprint", "85:05:9F:88:D5:E3:BF:FB:36:C0:9F:6D:EB:5D:C0:A4:C1:73:6B:C4"),
    )
    updater.checkForUpdate(setting("appName", "security-example"), setting("version", "1.0.0"))
    val updates = updater.updateDetailsFlow.value!!
    updates.onSuccess { list ->
        list.orEmpty().forEach { println("Update ${it.latestVersion}, requires update: ${it.requiresUpdate}, ${it.downloadUrl}") }
    }.onFailure { println("Update check failed: ${it.message}") }

    Thread.sleep(setting("waitSeconds", "0").toLong() * 1000)

    // 5. Log out and stop listening
    manager.logout((refreshed ?: login).token!!.refreshToken)
    manager.shutdown()
    println("Logged out")

    // 6. Install the first update when asked; the process ends when the installer runs
    val update = updates.getOrNull()?.firstOrNull { it.requiresUpdate }
    if (setting("install", "false").toBoolean() && update != null) {
        val result = updater.installUpdate(update) { read, total -> println("Downloaded $read of $total bytes") }
        println("Install failed: ${result.exceptionOrNull()?.message}")
    }
}
