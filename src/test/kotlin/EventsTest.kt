/*
 * Drives the events module through the bridge against an HTTP server built for each test instance,
 * checking what reaches the chunk and end callbacks. start sends method 0 with a fresh Stream
 * whose two callbacks fill its chunk and end lists. loopUntil then idles the main looper until the
 * expected entries appear. The tests cover a normal end, a stop, replies that are not an event
 * stream, and a restart under the same id.
 */
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsTest : HostTest() {
  /** /events streams `count` events 50 ms apart to the token "t"; /redirect and /plain answer as named. */
  private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
    // A cached pool serves concurrent streams at once, such as the four in
    // otherRepliesEndWithTheirStatusOrZero. Without an executor, HttpServer handles exchanges one
    // at a time on its dispatcher thread.
    executor = java.util.concurrent.Executors.newCachedThreadPool()
    createContext("/") { exchange ->
      try {
        val path = exchange.requestURI.path
        when {
          // The end callback is expected to receive 302, so the module reports the redirect
          // instead of following it to /events/3.
          path == "/redirect" -> exchange.responseHeaders.set("Location", "/events/3").also { exchange.sendResponseHeaders(302, -1) }
          path == "/plain" -> exchange.responseHeaders.set("Content-Type", "text/plain").also { exchange.sendResponseHeaders(200, -1) }
          // The token is checked only after the two fixed paths, so /redirect and /plain answer
          // even without it.
          exchange.requestHeaders.getFirst("Authorization") != "Bearer t" -> exchange.sendResponseHeaders(401, -1)
          else -> {
            exchange.responseHeaders.set("Content-Type", "text/event-stream")
            // A length of 0 selects chunked transfer, and each flush sends the event written so
            // far.
            exchange.sendResponseHeaders(200, 0)
            // The last path segment is the event count: /events/3 writes "data: 0", "data: 1" and
            // "data: 2", each followed by a blank line, 50 ms apart.
            repeat(path.substringAfterLast('/').toInt()) {
              exchange.responseBody.write("data: $it\n\n".toByteArray())
              exchange.responseBody.flush()
              Thread.sleep(50)
            }
          }
        }
      } catch (_: java.io.IOException) {
      } finally {
        // The exchange is closed on every path, including after an IOException from writing to a
        // client that has gone.
        exchange.close()
      }
    }
    start()
  }

  @After
  fun stopServer() = server.stop(0)

  private class Stream {
    val chunks = mutableListOf<String>()
    val ends = mutableListOf<Any?>()
  }

  /**
   * The server was created on port 0, so the real port is read from its address. Case d overrides
   * the URL to target port 1 for a connection failure.
   */
  private fun start(id: String, path: String, token: String = "t", url: String = "http://localhost:${server.address.port}$path") = Stream().also { stream ->
    UTSBridge.call("hulahoop-events", 0, arrayOf(id, url, token,
      UTSCallback { stream.chunks.add(it.single() as String) }, UTSCallback { stream.ends.add(it.single()) }))
  }

  @Test
  fun streamIsRelayedInOrderThenEndsWith200() {
    val stream = start("g1", "/events/3")
    loopUntil { stream.ends.isNotEmpty() }
    // Joining the chunks makes the check independent of how the text is split among callback
    // calls.
    assertEquals("data: 0\n\ndata: 1\n\ndata: 2\n\n", stream.chunks.joinToString(""))
    assertEquals(listOf(200.0), stream.ends)
  }

  @Test
  fun stoppedStreamReportsNothingMore() {
    val stream = start("g1", "/events/60")
    loopUntil { stream.chunks.isNotEmpty() }
    UTSBridge.call("hulahoop-events", 1, arrayOf("g1"))
    val seen = stream.chunks.size
    // At one event per 50 ms, 500 ms would allow about ten more events, so an unchanged count
    // shows nothing arrived after the stop.
    loopUntil(500)
    assertEquals(seen, stream.chunks.size)
    assertEquals(0, stream.ends.size)
  }

  @Test
  fun otherRepliesEndWithTheirStatusOrZero() {
    val streams = listOf(start("a", "/events/3", token = "wrong"), start("b", "/redirect"), start("c", "/plain"),
      start("d", "", url = "http://localhost:1/events"))
    loopUntil { streams.all { it.ends.isNotEmpty() } }
    // A wrong token ends with 401 and the redirect with 302. The text/plain reply and the refused
    // connection both end with 0.
    assertEquals(listOf(401.0, 302.0, 0.0, 0.0), streams.map { it.ends.single() })
    assertEquals(0, streams.sumOf { it.chunks.size })
  }

  @Test
  fun restartUnderTheSameIdKeepsTheNewerStream() {
    val first = start("g1", "/events/60")
    loopUntil { first.chunks.isNotEmpty() }
    val second = start("g1", "/events/60")
    loopUntil { second.chunks.isNotEmpty() }
    // The first stream's thread ends meanwhile; the id still names the second, which a stop then ends.
    loopUntil(300)
    // The id now names the second stream, and neither stream gets an end callback.
    UTSBridge.call("hulahoop-events", 1, arrayOf("g1"))
    val seen = second.chunks.size
    loopUntil(300)
    assertEquals(seen, second.chunks.size)
    assertEquals(0, first.ends.size + second.ends.size)
  }
}
