/*
 * Runs UpdateTransfer.download against an HttpServer on a free localhost port. The server records
 * each request's Range header in ranges and answers the request with the next reply queued by
 * reply. Each test queues replies and may seed the partial file. It then checks the requests made,
 * the file's bytes, the exception thrown or the pauses passed to download's last callback.
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import uts.sdk.modules.yingkeUpdate.UpdateTransfer

class UpdateTransferTest {
  private val content = ByteArray(1000) { it.toByte() }
  private val partial = File.createTempFile("update", ".part")
  private val ranges = mutableListOf<String?>()
  /** One reply a request, in turn. */
  private val replies = ArrayDeque<(HttpExchange) -> Unit>()
  private val pauses = mutableListOf<Long>()
  private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
    // ranges gets null for a request without a Range header, so its size counts every request that
    // reached the server.
    createContext("/") { exchange -> exchange.use { ranges += it.requestHeaders.getFirst("Range"); replies.removeFirst()(it) } }
    start()
  }

  @After
  fun stop() = server.stop(0).also { partial.delete() }

  private fun reply(code: Int, body: ByteArray = ByteArray(0), length: Long = body.size.toLong(), range: String? = null) = replies.add {
    range?.let { value -> it.responseHeaders.set("Content-Range", value) }
    // A length of -1 sends no body. A length of 0 makes HttpServer stream the body chunked with no
    // Content-Length, which the oversized-body test uses to send 1010 bytes unannounced.
    it.sendResponseHeaders(code, if (body.isEmpty()) -1 else length)
    it.responseBody.write(body)
  }

  private fun download(now: Long = 0) = UpdateTransfer.download(URL("http://localhost:${server.address.port}/a.apk"), partial,
    content.size.toLong(), 1_000, { now }, { true }, {}, {}, { pauses += it })

  @Test
  fun resumesAPartialFileFromA206() {
    partial.writeBytes(content.copyOf(400))
    reply(206, content.copyOfRange(400, 1000), range = "bytes 400-999/1000")
    download()
    assertEquals(listOf("bytes=400-"), ranges)
    assertArrayEquals(content, partial.readBytes())
  }

  @Test
  fun a200RestartsFromZero() {
    partial.writeBytes(ByteArray(400))
    reply(200, content)
    download()
    assertArrayEquals(content, partial.readBytes())
  }

  @Test
  fun a403IsAnExpiredLinkAndNotRetried() {
    reply(403)
    assertThrows(UpdateTransfer.LinkExpired::class.java) { download() }
    assertEquals(1, ranges.size)
  }

  @Test
  fun serverErrorsAreRetriedFourTimesAtMost() {
    repeat(4) { reply(503) }
    assertThrows(IOException::class.java) { download() }
    assertEquals(4, ranges.size)
    // Four 503s give three pauses, doubling from 1000 between attempts.
    assertEquals(listOf(1000L, 2000L, 4000L), pauses)
  }

  @Test
  fun aBodyLongerThanExpectedIsRefused() {
    reply(200, content + ByteArray(10), length = 0)
    assertThrows(IllegalArgumentException::class.java) { download() }
  }

  @Test
  fun theDeadlineEndsTheTransfer() {
    assertThrows(SocketTimeoutException::class.java) { download(now = 1_000) }
    assertEquals(0, ranges.size)
  }
}
