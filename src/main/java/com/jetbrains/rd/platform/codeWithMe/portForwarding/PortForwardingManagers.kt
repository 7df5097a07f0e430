/*
 * Implements port forwarding managers for the application and for one client session, both built
 * on a shared base that keeps ports in a copy-on-write list. Forwarding checks for a duplicate and
 * adds the port under a lock, then binds its relay later on the EDT. Exposing adds a port that has
 * a URL and no socket attributes. Removing a port closes it, and disposal removes every port. The
 * two subclasses differ in where the direction and the socket's preferred number and picking
 * strategy come from.
 */
@file:Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")

package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.ComponentManager
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortPickingStrategy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What both managers share: the ports they hold, forwarding, exposing, look-ups and removal. Disposing the
 * owner closes its ports.
 */
abstract class PortForwardingManagerBase(private val owner: ComponentManager) : PortForwardingManager, Disposable {
  /**
   * forward locks on this list so that its duplicate check and its add happen as one step. Readers
   * and dispose iterate snapshots while ports are being removed.
   */
  private val ports = CopyOnWriteArrayList<ForwardedPort>()

  override fun isPortForwardingEnabled(): Boolean = !owner.isDisposed

  protected fun forward(portNumber: Int, type: PortType, direction: PortDirectionType, labels: Set<String>,
                        attributes: ServerSocketPortAttributes, init: (PortPresentation) -> Unit): ForwardedPort {
    val port = synchronized(ports) {
      // Only forwarded ports, which have socket attributes, count here. An exposed port with the
      // same number does not block forwarding, and neither does the same number in the other
      // direction.
      if (ports.any { it.attributes != null && it.hostPortNumber == portNumber && it.directionType == direction }) {
        throw PortAlreadyForwardedException(portNumber)
      }
      ForwardedPort(portNumber, type, labels, direction, attributes, null).also { init(it.presentation); ports += it }
    }
    // Bound on a later EDT event, as the other side would report it, so a caller on the EDT can add its
    // listeners first.
    application.invokeLater { port.open() }
    // Returned before the relay is bound, so state is still null here; a later stateChanged event
    // reports Bound or FailedToBind.
    return port
  }

  protected fun tryForward(forward: () -> ForwardedPort): PortForwardingResult =
    try {
      PortForwardingResult.Success(forward())
    }
    catch (e: PortAlreadyForwardedException) {
      // The exception always carries a message, such as "Port 8080 is already forwarded", which
      // becomes the refusal reason.
      PortForwardingResult.Refused(e.message!!)
    }

  protected fun expose(portNumber: Int, exposedUrl: String, labels: Set<String>, init: (PortPresentation) -> Unit): ForwardedPort =
    ForwardedPort(portNumber, PortType.TCP, labels, PortDirectionType.HOST_TO_CLIENT, null, exposedUrl).also { init(it.presentation); ports += it }

  /**
   * Closes the port only when this call removed it, so a second removal of the same port closes
   * nothing.
   */
  override fun removePort(port: ForwardedPort): Boolean = ports.remove(port).also { if (it) port.close() }

  override fun getPorts(label: String): List<ForwardedPort> = ports.filter { label in it.labels }

  override fun getPorts(): List<ForwardedPort> = ports.toList()

  override fun getPorts(hostPortNumber: Int): List<ForwardedPort> = ports.filter { it.hostPortNumber == hostPortNumber }

  /**
   * Iterates a snapshot of the list, so removing each port during the loop is allowed.
   */
  override fun dispose() = ports.forEach { removePort(it) }
}

class GlobalPortForwardingManagerImpl(application: Application) : PortForwardingManagerBase(application), GlobalPortForwardingManager {
  // The host's port is busy with what it serves, so the server socket asks for the same number and takes another.
  override fun forwardPort(hostPortNumber: Int, portType: PortType, labels: Set<String>, init: (PortPresentation) -> Unit): ForwardedPort =
    forward(hostPortNumber, portType, PortDirectionType.HOST_TO_CLIENT, labels,
            ServerSocketPortAttributes(hostPortNumber, ServerSocketPortPickingStrategy.REASSIGN_WHEN_BUSY), init)

  override suspend fun tryForwardPort(portNumber: Int, portType: PortType, labels: Set<String>, init: (PortPresentation) -> Unit): PortForwardingResult =
    tryForward { forwardPort(portNumber, portType, labels, init) }

  override fun exposePort(hostPortNumber: Int, exposedUrl: String, labels: Set<String>, init: (PortPresentation) -> Unit): ForwardedPort =
    expose(hostPortNumber, exposedUrl, labels, init)
}

class PerClientPortForwardingManagerImpl(session: ClientAppSession) : PortForwardingManagerBase(session), PerClientPortForwardingManager {
  override fun forwardPort(hostPortNumber: Int, portType: PortType, labels: Set<String>, clientPortAttributes: ClientPortAttributes,
                           init: (PortPresentation) -> Unit): ForwardedPort {
    // Maps the client strategy to the server socket strategy by constant name; both enums declare
    // REASSIGN_WHEN_BUSY and FAIL_IF_BUSY.
    val strategy = ServerSocketPortPickingStrategy.valueOf(clientPortAttributes.strategy.name)
    return forward(hostPortNumber, portType, PortDirectionType.HOST_TO_CLIENT, labels,
                   ServerSocketPortAttributes(clientPortAttributes.preferredPortNumber, strategy), init)
  }

  /**
   * Unlike the global manager, this takes the direction and the socket attributes from the caller.
   */
  override suspend fun tryForwardPort(portNumber: Int, portType: PortType, directionType: PortDirectionType, labels: Set<String>,
                                      serverSocketPortAttributes: ServerSocketPortAttributes, init: (PortPresentation) -> Unit): PortForwardingResult =
    tryForward { forward(portNumber, portType, directionType, labels, serverSocketPortAttributes, init) }

  override fun exposePort(hostPortNumber: Int, exposedUrl: String, labels: Set<String>, init: (PortPresentation) -> Unit): ForwardedPort =
    expose(hostPortNumber, exposedUrl, labels, init)

  override fun getPorts(directionType: PortDirectionType): List<ForwardedPort> = getPorts().filter { it.directionType == directionType }
}
