package uk.co.norviria.updater

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

import uk.co.norviria.common.log.Log

/**
 * API client for checking application updates with a server.
 *
 * Each method returns Result<T> which can be handled using onSuccess, onFailure.
 * Exceptions thrown while making the request or reading the response are logged and
 * returned as a failure Result.
 *
 *      // Example using fold to handle success/failure
 *      result.fold(
 *          onSuccess = { data ->
 *              println("API call succeeded: $data")
 *          },
 *          onFailure = { error ->
 *              println("API call failed: ${error.message}")
 *          }
 *      )
 *      // Example of using manual checks and extraction
 *      if (result.isFailure) {
 *          println("API call failed: ${result.exceptionOrNull()?.message}")
 *      }
 *      if (result.isSuccess) {
 *          println("API call succeeded: ${result.getOrNull()}")
 *      }
 *
 */
class UpdaterApi(private val httpClient: HttpClient)  {

    /**
     * Request the update details for a single application.
     * @param appName The name of the application
     * @param version The version sent with the request
     * @return Result holding the update details, or a failure if the request did not succeed
     */
    suspend fun checkForUpdate(appName: String, version: String):  Result<UpdateDetails> {
        return try {
            // Relative path built from appName; for appName "editor" and version "1.2" this
            // requests editor_update?version=1.2.
            val response:HttpResponse = httpClient.get("${appName}_update") {
                parameter("version", version)
            }
            // Checked before reading the body so an error response becomes a failure instead of
            // being decoded as UpdateDetails.
            if (!response.status.isSuccess()) {
                val errMsg = "Failed to getUpdate detail " + response.status.toString()
                Log.w(errMsg)
                Result.failure(Exception(errMsg))
            } else {
                // Decoding runs inside the try, so a body that does not match UpdateDetails
                // becomes a failure through the catch below.
                Result.success(response.body<UpdateDetails>())
            }
        } catch (e: Exception) {
            Log.e("Failed to getUpdate detail", e)
            Result.failure(e)
        }
    }

    /**
     * Request the list of available updates for an application.
     * @param appName The name of the application
     * @param version The current version of the application
     * @return Result holding the list of updates, or a failure if the request did not succeed
     */
    suspend fun checkForUpdates(appName: String, version: String): Result<List<UpdateDetails>> {
        return try {
            // Same flow as checkForUpdate against the plural path; an empty list from the server
            // is a success, not a failure.
            val response:HttpResponse = httpClient.get("${appName}_updates") {
                parameter("version", version)
            }
            if (!response.status.isSuccess()) {
                val errMsg = "Failed to getUpdate details " + response.status.toString()
                Log.w(errMsg)
                Result.failure(Exception(errMsg))
            } else {
                Result.success(response.body<List<UpdateDetails>>())
            }
        } catch (e: Exception) {
            Log.e("Failed to getUpdate details", e)
            Result.failure(e)
        }
    }

}
