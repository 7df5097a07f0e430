/*
 * Tests the global and per-client port forwarding managers against a loopback echo server that
 * each test instance starts on a free port. Calls into the managers run on the event dispatch
 * thread through edt. Plain sockets then connect to the bound ports to see data relayed, a
 * connection ended or a connection refused. A connected guest supplies the per-client manager, and
 * close removes global ports and ends the guest and the echo server.
 */
@file:Suppress("DEPRECATION")

package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.idea.Host
import com.intellij.openapi.application.EDT
import com.jetbrains.rd.platform.codeWithMe.TestPaths
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType.CLIENT_TO_HOST
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType.HOST_TO_CLIENT
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortPickingStrategy.FAIL_IF_BUSY
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PortForwardingTest {
  init {
    TestPaths.ensure()
  }

  private val loopback = InetAddress.getLoopbackAddress()
  /**
   * Port 0 lets the system pick a free port; the server listens on loopback only, with a backlog
   * of 50.
   */
  private val echo = ServerSocket(0, 50, loopback)
  private val global = GlobalPortForwardingManager.getInstance()
  private val guest = Host.connectGuest()
  /**
   * A getter, so each use looks the manager up again from the guest's host session.
   */
  private val perClient get() = PerClientPortForwardingManager.getInstance(guest.hostSession)

  init {
    // The accept loop ends when close shuts the echo server and accept throws; each connection
    // echoes in its own daemon thread.
    thread(isDaemon = true) {
      while (true) {
        val socket = try { echo.accept() } catch (_: IOException) { break }
        // transferTo copies until the peer ends its output, and then use closes the socket.
        thread(isDaemon = true) { socket.use { it.getInputStream().transferTo(it.getOutputStream()) } }
      }
    }
  }

  @AfterEach
  fun close() {
    // The global manager comes from getInstance rather than from this test instance, so its ports
    // are removed before the guest and echo server close.
    global.getPorts().forEach { global.removePort(it) }
    guest.lifetime.terminate()
    echo.close()
  }

  /** Runs on the EDT as the managers ask, then waits for the bindings that it queued there. */
  private fun <T> edt(action: suspend () -> T): T = runBlocking(Dispatchers.EDT) { action() }.also { runBlocking(Dispatchers.EDT) {} }

  /**
   * A cast error fails the test unless the port is bound.
   */
  private fun ForwardedPort.boundPort() = (state as ServerSocketPortState.Bound).port

  @Test
  fun `a forwarded port relays lines to the echo server and back until it is removed`() {
    val port = edt { global.forwardPort(echo.localPort, PortType.TCP) }
    // The forward listens on a local port other than the target's.
    assertNotEquals(echo.localPort, port.boundPort())
    Socket(loopback, port.boundPort()).use { socket ->
      socket.soTimeout = 10_000
      val output = socket.getOutputStream().bufferedWriter()
      val input = socket.getInputStream().bufferedReader()
      // Each line is flushed and read back before the next, so a lost line shows as a read
      // timeout.
      for (line in listOf("one", "two")) {
        output.write(line + "\n")
        output.flush()
        assertEquals(line, input.readLine())
      }
      assertTrue(global.removePort(port))
      // After removal the open connection is expected to end, which readLine reports as null.
      assertNull(input.readLine())
    }
    // Nothing listens on the former port any more, so the connection is refused.
    assertThrows<ConnectException> { Socket(loopback, port.boundPort()) }
  }

  @Test
  fun `a port that nothing listens on is bound on another number, and a connection to it just ends`() {
    // Opening and closing a server socket yields a port number with no listener on it.
    val free = ServerSocket(0, 50, loopback).use { it.localPort }
    val port = edt { global.forwardPort(free, PortType.TCP) }
    assertNotEquals(free, port.boundPort())
    Socket(loopback, port.boundPort()).use { socket ->
      socket.soTimeout = 10_000
      // With no target listening, the accepted connection is expected to close at once, and the
      // first read gives -1 for end of stream.
      assertEquals(-1, socket.getInputStream().read())
    }
  }

  @Test
  fun `the server socket takes the asked free port and fails on a busy one when told not to reassign`() {
    val free = ServerSocket(0, 50, loopback).use { it.localPort }
    // Forwards the echo port in the given direction, asking for askedPort with FAIL_IF_BUSY, and
    // returns the socket state; any result other than Success fails the cast.
    fun state(direction: PortDirectionType, askedPort: Int) = edt {
      perClient.tryForwardPort(echo.localPort, PortType.TCP, direction, serverSocketPortAttributes = ServerSocketPortAttributes(askedPort, FAIL_IF_BUSY))
    }.let { (it as PortForwardingResult.Success).port.state }
    // A free number asked for host-to-client is expected to be bound exactly.
    assertEquals(ServerSocketPortState.Bound(free), state(HOST_TO_CLIENT, free))
    // The echo server holds the echo port, so with FAIL_IF_BUSY binding is expected to fail rather
    // than move to another number.
    assertTrue(state(CLIENT_TO_HOST, echo.localPort) is ServerSocketPortState.FailedToBind)
  }

  @Test
  fun `a second forward of the same port is refused`() {
    edt { global.forwardPort(echo.localPort, PortType.TCP) }
    // forwardPort throws on a duplicate, while tryForwardPort returns Refused instead.
    assertThrows<PortAlreadyForwardedException> { edt { global.forwardPort(echo.localPort, PortType.TCP) } }
    assertTrue(edt { global.tryForwardPort(echo.localPort, PortType.TCP) } is PortForwardingResult.Refused)
  }

  @Test
  fun `listeners hear a name change and the state through the deprecated overload`() {
    val events = mutableListOf<Any?>()
    val port = edt {
      // The configure block names the port a before the listener is added, so only the rename to b
      // is heard.
      global.forwardPort(echo.localPort, PortType.TCP) { it.name = "a" }.also {
        it.addListener(object : ForwardedPortListener {
          override fun nameChanged(port: ForwardedPort, oldName: String?, newName: String?) {
            events += "$oldName>$newName"
          }

          @Suppress("OVERRIDE_DEPRECATION")
          override fun stateChanged(port: ForwardedPort, newState: ClientPortState) {
            events += newState
          }
        })
        it.presentation.name = "b"
      }
    }
    // The rename is heard first; the Assigned state follows once the binding queued on the event
    // thread runs at the end of edt.
    assertEquals(listOf("a>b", ClientPortState.Assigned(port.boundPort())), events)
  }

  @Test
  fun `ports are found by label and by direction`() {
    val web = edt { perClient.exposePort(echo.localPort, "http://localhost:${echo.localPort}", setOf("web")) }
    // The second port forwards client-to-host under the label db.
    val db = edt { perClient.tryForwardPort(echo.localPort, PortType.TCP, CLIENT_TO_HOST, setOf("db")) as PortForwardingResult.Success }.port
    assertEquals(listOf(web), perClient.getPorts("web"))
    assertEquals(listOf(db), perClient.getPorts(CLIENT_TO_HOST))
    // getAllInstances must include this very manager, found by identity, and it holds both ports
    // in creation order.
    assertEquals(listOf(web, db), PerClientPortForwardingManager.getAllInstances().single { it === perClient }.getPorts())
  }
}
