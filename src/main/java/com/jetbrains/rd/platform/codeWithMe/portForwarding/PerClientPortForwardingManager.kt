/*
 * Declares the port-forwarding service held separately for each client session, adding
 * direction-aware forwarding and listing to the shared PortForwardingManager operations. Each
 * instance belongs to one ClientAppSession: getInstance reads it from that session's services, and
 * getAllInstances collects the instances of remote clients from the application.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.components.service
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortPickingStrategy
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
interface PerClientPortForwardingManager : PortForwardingManager {
  @ApiStatus.ScheduledForRemoval
  @Deprecated(
    "Scheduled for removal in 2025.1",
    ReplaceWith(
      "com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager.tryForwardPort",
      imports = arrayOf("com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes")
    )
  )
  @RequiresEdt
  fun forwardPort(
    hostPortNumber: Int,
    portType: PortType,
    labels: Set<String> = emptySet(),
    clientPortAttributes: ClientPortAttributes = ClientPortAttributes(hostPortNumber, ClientPortPickingStrategy.REASSIGN_WHEN_BUSY),
    init: (PortPresentation) -> Unit = {}
  ): ForwardedPort

  @Deprecated("API is planned to be moved to Platform soon. Please see RDCT-1406 for details.")
  suspend fun tryForwardPort(
    portNumber: Int,
    portType: PortType,
    directionType: PortDirectionType,
    labels: Set<String> = emptySet(),
    serverSocketPortAttributes: ServerSocketPortAttributes =
      ServerSocketPortAttributes(portNumber, ServerSocketPortPickingStrategy.REASSIGN_WHEN_BUSY),
    init: (PortPresentation) -> Unit = {}
  ): PortForwardingResult

  @RequiresEdt
  fun exposePort(hostPortNumber: Int, exposedUrl: String, labels: Set<String> = emptySet(), init: (PortPresentation) -> Unit = {}): ForwardedPort

  /**
   * Narrows the inherited listing to the ports of a single PortDirectionType.
   */
  fun getPorts(directionType: PortDirectionType): List<ForwardedPort>

  companion object {
    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager = session.service<PerClientPortForwardingManager>()

    // Only sessions of ClientKind.REMOTE are included, so managers belonging to local sessions are
    // left out.
    fun getAllInstances(): List<PerClientPortForwardingManager> = application.getServices(PerClientPortForwardingManager::class.java, ClientKind.REMOTE)
  }
}
