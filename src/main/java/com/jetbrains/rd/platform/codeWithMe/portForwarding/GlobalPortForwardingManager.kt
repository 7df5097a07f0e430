/*
 * Declares the application-wide port-forwarding service, adding ways to create ports to the shared
 * PortForwardingManager queries. A port is either forwarded by number and type or exposed under an
 * external URL. Each call takes optional labels and an init callback that receives the port's
 * PortPresentation.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.components.service
import com.intellij.util.concurrency.annotations.RequiresEdt
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
interface GlobalPortForwardingManager : PortForwardingManager {
  @ApiStatus.ScheduledForRemoval
  @Deprecated(
    "Scheduled for removal in 2025.1. Please use tryPortForward instead",
    ReplaceWith("tryForwardPort")
  )
  @RequiresEdt
  @Throws(PortAlreadyForwardedException::class)
  fun forwardPort(hostPortNumber: Int, portType: PortType, labels: Set<String> = emptySet(), init: (PortPresentation) -> Unit = {}): ForwardedPort

  /**
   * Suspends, and reports the outcome as a PortForwardingResult instead of throwing
   * PortAlreadyForwardedException as forwardPort does.
   */
  suspend fun tryForwardPort(
    portNumber: Int,
    portType: PortType,
    labels: Set<String> = emptySet(),
    init: (PortPresentation) -> Unit = {}
  ): PortForwardingResult

  @RequiresEdt
  fun exposePort(hostPortNumber: Int, exposedUrl: String, labels: Set<String> = emptySet(), init: (PortPresentation) -> Unit = {}): ForwardedPort

  companion object {
    fun getInstance(): GlobalPortForwardingManager = service<GlobalPortForwardingManager>()
  }
}
