/*
 * Handles a download response: non-success statuses throw, then the body is copied to the file in
 * 8 KB chunks, each hashed and counted before progress is reported.
 */
package uk.co.norviria.updater

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference

/**
 * Streams a successful response body into the destination file, feeding the digest
 * and reporting progress as (bytes read, content length).
 */
internal class AppUpdaterDownloadUpdateClosure2x1(
    private val contentLength: AtomicReference<Long>,
    private val destinationFile: File,
    private val digest: MessageDigest,
    private val bytesRead: AtomicReference<Long>,
    private val onProgress: (Long, Long) -> Unit
) : suspend (HttpResponse) -> Unit {

    override suspend fun invoke(response: HttpResponse) {
        if (!response.status.isSuccess()) {
            throw Exception("Download failed: ${response.status}")
        }
        // Without a Content-Length header the stored total is 0, so every progress callback then
        // reports a total of 0.
        contentLength.set(response.contentLength() ?: 0L)

        val channel = response.body<ByteReadChannel>()
        destinationFile.outputStream().use { output ->
            val buffer = ByteArray(8192)
            while (!channel.isClosedForRead) {
                val availableBytes = channel.readAvailable(buffer)
                // A non-positive read count ends the copy even if the channel is not yet marked
                // closed.
                if (availableBytes <= 0) {
                    break
                }
                output.write(buffer, 0, availableBytes)
                // Hashing exactly the written slice keeps the digest in step with the bytes on
                // disk.
                digest.update(buffer, 0, availableBytes)
                bytesRead.set(bytesRead.get() + availableBytes)
                onProgress(bytesRead.get(), contentLength.get())
            }
        }
    }
}
