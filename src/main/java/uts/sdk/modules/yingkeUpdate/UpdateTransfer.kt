/*
 * Downloads a file of known size into a partial file over HTTP and resumes from the bytes already
 * on disk with a Range request. Each loop pass opens one connection, checks status and headers
 * against the expected size, appends the body and syncs it; the loop ends when the file reaches
 * the expected length. Cancellation and the deadline are checked before connecting, before reading
 * the status and before every buffer. connected receives each live connection and then null.
 */
package uts.sdk.modules.yingkeUpdate

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

object UpdateTransfer {
    /**
     * Not an IOException, so a 403 skips the retry catch and ends the download at once.
     */
    class LinkExpired : IllegalStateException()

    @Throws(IOException::class)
    fun download(
        url: URL,
        partial: File,
        expected: Long,
        deadline: Long,
        now: () -> Long,
        active: () -> Boolean,
        connected: (HttpURLConnection?) -> Unit,
        progress: (Int) -> Unit,
        pause: (Long) -> Unit = { Thread.sleep(it) },
    ) {
        // expected must lie between 100 bytes and 64 MiB, or the call fails before any I/O.
        require(expected in 100..(64L * 1024 * 1024))
        // A file longer than expected cannot be resumed, so it is deleted and the download starts
        // from zero.
        if (partial.length() > expected) check(partial.delete())
        var attempts = 0
        // -1 guarantees that the first chunk read reports a percentage.
        var reported = -1
        while (partial.length() < expected) {
            guard(active, now, deadline)
            var connection: HttpURLConnection? = null
            try {
                val offset = partial.length()
                connection = (url.openConnection() as HttpURLConnection).also(connected)
                // A redirect response is not followed, so it fails the 200/206 check below.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                // Identity encoding keeps body bytes equal to file bytes, which the size checks
                // rely on.
                connection.setRequestProperty("Accept-Encoding", "identity")
                if (offset > 0) connection.setRequestProperty("Range", "bytes=$offset-")
                guard(active, now, deadline)
                val code = connection.responseCode
                if (code == 403) throw LinkExpired()
                // These statuses count as transient and take the retry path.
                if (code in listOf(429, 500, 502, 503, 504)) throw IOException()
                require(code == 200 || code == 206)
                // A 200 sends the whole file, so writing restarts at 0 and truncates; a 206 at
                // offset 500 of 1000 must carry "bytes 500-999/1000".
                val startAt = if (code == 200) 0L else {
                    require(connection.getHeaderField("Content-Range") == "bytes $offset-${expected - 1}/$expected")
                    offset
                }
                connection.getHeaderField("Content-Length")?.toLongOrNull()?.let {
                    require(it == expected - startAt)
                }
                var downloaded = startAt
                connection.inputStream.use { input ->
                    FileOutputStream(partial, startAt > 0).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            guard(active, now, deadline)
                            val count = input.read(buffer)
                            if (count < 0) break
                            downloaded += count
                            require(downloaded <= expected)
                            output.write(buffer, 0, count)
                            // For example, 512 of 1000 bytes gives 51.
                            val percent = (downloaded * 100 / expected).toInt()
                            if (percent != reported) {
                                progress(percent)
                                reported = percent
                            }
                        }
                        output.fd.sync()
                        // An early end of stream is retried, and the next pass resumes from the
                        // new file length.
                        if (downloaded != expected) throw IOException()
                    }
                }
            } catch (error: IOException) {
                // Retry with exponential backoff, at most four attempts in total
                if (!active() || attempts++ >= 3 || now() >= deadline) throw error
                // attempts is 1, 2 or 3 here, so the pauses are 1, 2 and 4 seconds; a fourth
                // failure rethrows, and the count is not reset between passes.
                pause(1000L shl (attempts - 1))
            } finally {
                connection?.disconnect()
                connected(null)
            }
        }
        // A complete file still fails if the run was cancelled or the deadline passed meanwhile.
        guard(active, now, deadline)
    }

    private fun guard(active: () -> Boolean, now: () -> Long, deadline: Long) {
        // Cancellation throws IllegalStateException, which the retry catch does not intercept.
        check(active())
        // This is an IOException, so it reaches the retry catch, which rethrows because now() is
        // past the deadline.
        if (now() >= deadline) throw SocketTimeoutException()
    }
}
