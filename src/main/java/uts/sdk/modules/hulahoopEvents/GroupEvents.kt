/*
 * Runs one server-sent-event HTTP stream per id on its own background thread, posting raw text
 * chunks and a final status to the main thread. Each stream's stopped flag is checked inside every
 * posted callback, so once stop marks it, no later chunk or end reaches the caller.
 */
package uts.sdk.modules.hulahoopEvents

import android.os.Handler
import android.os.Looper
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

object GroupEvents {
    private class Stream {
        @Volatile
        var connection: HttpURLConnection? = null

        @Volatile
        var stopped = false
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val streams = ConcurrentHashMap<String, Stream>()

    fun start(
        id: String,
        endpoint: String,
        token: String,
        chunk: (String) -> Unit,
        end: (Int) -> Unit,
    ) {
        // A reused id first has its old stream silenced and disconnected.
        stop(id)
        val stream = Stream()
        streams[id] = stream

        Thread({
            var status = 0
            try {
                val connection = (URL(endpoint).openConnection() as HttpURLConnection).also {
                    stream.connection = it
                }

                // If stop ran before the connection was stored, it had nothing to close, so the
                // thread quits and finally disconnects it.
                if (stream.stopped) return@Thread

                connection.instanceFollowRedirects = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 25_000
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("Accept", "text/event-stream")

                status = connection.responseCode
                if (status != 200) return@Thread
                // A 200 reply that is not an event stream reports status 0, as a thrown exception
                // does; a normal end of stream reports 200.
                if (
                    connection.contentType?.startsWith("text/event-stream") != true
                ) {
                    status = 0
                    return@Thread
                }

                InputStreamReader(connection.inputStream, Charsets.UTF_8).use { reader ->
                    val buffer = CharArray(1024)
                    while (!stream.stopped) {
                        val read = reader.read(buffer)
                        if (read == -1) return@use
                        val text = String(buffer, 0, read)
                        // text is copied out of the reused buffer before posting, and a chunk may
                        // cut through a line or event.
                        mainHandler.post { if (!stream.stopped) chunk(text) }
                    }
                }
            } catch (_: Exception) {
                status = 0
            } finally {
                stream.connection?.disconnect()
                // Removing by id and stream together leaves a newer stream under the same id in
                // place.
                streams.remove(id, stream)
                mainHandler.post { if (!stream.stopped) end(status) }
            }
        }, "hulahoop-events").start()
    }

    fun stop(id: String) {
        val stream = streams.remove(id) ?: return
        stream.stopped = true
        val connection = stream.connection ?: return
        // Disconnecting may block, so it runs on its own thread.
        Thread(
            {
                connection.disconnect()
            },
            "hulahoop-events-stop",
        ).start()
    }
}
