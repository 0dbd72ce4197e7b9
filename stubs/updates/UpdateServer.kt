/*
 * Update server replacement for tests and the example: NOT the real update server. It serves the installers
 * in one folder, named {app}-{version}.{deb|rpm|dmg|pkg|exe|msi}, on localhost:
 *   GET {base}{app}_updates?version=V  the app's installers newer than V, as a JSON list of UpdateDetails
 *   GET {base}{app}_update?version=V   the app's newest installer, as one UpdateDetails
 *   GET /files/{name}                  the installer itself
 * The checksum is the file's SHA-256; an app with no installer is 404. Start it with `main` (system properties).
 */
package stubs.updates

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uk.co.norviria.updater.UpdateDetails
import java.io.File
import java.security.MessageDigest

class UpdateServer(
    private val folder: File,
    val port: Int = 8181,
    private val track: String = "stable",
) {
    val url = "http://localhost:$port/updates/"

    private val installerName = Regex("""(.+)-(\d+(?:\.\d+){0,2})\.(deb|rpm|dmg|pkg|exe|msi)""")

    private val server = embeddedServer(CIO, port = port, host = "localhost") {
        routing {
            get("/updates/{query}") {
                val query = call.parameters["query"]!!
                val version = UpdateDetails.versionStringToInt(call.request.queryParameters["version"] ?: "0")
                val app = query.removeSuffix("_updates").removeSuffix("_update")
                // The app's installers as (version, file), newest first
                val installers = folder.listFiles().orEmpty().mapNotNull { file ->
                    installerName.matchEntire(file.name)?.takeIf { it.groupValues[1] == app }?.let { it.groupValues[2] to file }
                }.sortedByDescending { UpdateDetails.versionStringToInt(it.first) }
                if (installers.isEmpty() || query == app) {
                    call.respondText("No installers for $app", status = HttpStatusCode.NotFound)
                    return@get
                }
                // (newer than V, details) for each installer
                val details = installers.map { (latest, file) ->
                    val newer = UpdateDetails.versionStringToInt(latest) > version
                    newer to buildJsonObject {
                        put("userTrack", track)
                        put("latestVersion", latest)
                        put("requiresUpdate", newer)
                        put("downloadUrl", "http://localhost:$port/files/${file.name}")
                        put("checksum", MessageDigest.getInstance("SHA-256").digest(file.readBytes())
                            .joinToString("") { "%02x".format(it) })
                    }
                }
                val body = if (query.endsWith("_updates")) JsonArray(details.filter { it.first }.map { it.second })
                else details.first().second
                call.respondText(body.toString(), ContentType.Application.Json)
            }
            get("/files/{name}") {
                val file = File(folder, call.parameters["name"]!!)
                if (file.isFile) call.respondFile(file)
                else call.respondText("Not found", status = HttpStatusCode.NotFound)
            }
        }
    }

    fun start(): UpdateServer = apply { server.start(wait = false) }

    fun stop() = server.stop(100, 500)
}

fun main() {
    val folder = File(System.getProperty("updates.folder", "installers")).absoluteFile
    val server = UpdateServer(
        folder = folder,
        port = System.getProperty("updates.port", "8181").toInt(),
        track = System.getProperty("updates.track", "stable"),
    ).start()
    println("Update server replacement: ${server.url} serving the installers in $folder")
    Thread.currentThread().join()
}
