package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import java.io.Closeable
import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

enum class ServerSocketPortPickingStrategy { REASSIGN_WHEN_BUSY, FAIL_IF_BUSY }

class ServerSocketPortAttributes(val preferredPortNumber: Int, val strategy: ServerSocketPortPickingStrategy)

sealed interface ServerSocketPortState {
  data class Bound(val port: Int) : ServerSocketPortState
  data class FailedToBind(val reason: String) : ServerSocketPortState
}

/**
 * A server socket on the loopback address that relays every connection both ways to the target port on
 * the loopback address.
 */
internal class LoopbackRelay(private val targetPort: Int, attributes: ServerSocketPortAttributes) : Closeable {
  private val loopback = InetAddress.getLoopbackAddress()
  /**
   * Holds every open socket, so close can end live connections.
   */
  private val sockets = ConcurrentHashMap.newKeySet<Socket>()
  private val server = try {
    // The target's own number counts as busy: a relay bound there would relay to itself.
    if (attributes.preferredPortNumber == targetPort) throw BindException("Port $targetPort is the target port")
    // Listens on the loopback address only, with a backlog of 50.
    ServerSocket(attributes.preferredPortNumber, 50, loopback)
  }
  catch (e: BindException) {
    if (attributes.strategy != ServerSocketPortPickingStrategy.REASSIGN_WHEN_BUSY) throw e
    // Port 0 lets the system choose a free port; with FAIL_IF_BUSY the BindException propagates
    // instead.
    ServerSocket(0, 50, loopback)
  }
  val port: Int = server.localPort

  private val acceptor = thread(isDaemon = true, name = "Port forwarding $port -> $targetPort") {
    while (true) {
      // Accept throws once the server is closed, which ends this thread.
      val client = try { server.accept() } catch (_: IOException) { break }
      sockets += client
      try {
        // If the target can't be reached, the accepted client is closed.
        val target = Socket(loopback, targetPort).also { sockets += it }
        pipe(client, target)
        // One thread for each direction.
        pipe(target, client)
      }
      catch (_: IOException) {
        client.close()
      }
    }
  }

  // Passes on the end of the stream, so a half-closed connection stays open the other way until it ends too.
  private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
    val done = try {
      from.getInputStream().transferTo(to.getOutputStream())
      to.shutdownOutput()
      // The sockets are closed only when both directions have ended: the other pipe has shut this
      // socket's output.
      from.isOutputShutdown
    }
    catch (_: IOException) {
      // Any I/O error closes both sockets.
      true
    }
    if (done) listOf(from, to).forEach { it.close(); sockets -= it }
  }

  override fun close() {
    server.close()
    // The socket stops listening only once the blocked accept has returned.
    acceptor.join()
    sockets.forEach { it.close() }
  }
}
