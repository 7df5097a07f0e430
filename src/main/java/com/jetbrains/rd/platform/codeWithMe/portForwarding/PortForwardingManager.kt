/*
 * Declares the operations shared by the global and per-client port-forwarding managers: checking
 * whether forwarding is enabled, removing a port, and listing ports in full, by label or by host
 * port number. Every method is annotated @RequiresEdt, so callers must be on the event dispatch
 * thread.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.util.concurrency.annotations.RequiresEdt
import org.jetbrains.annotations.ApiStatus

interface PortForwardingManager {
  @RequiresEdt
  fun isPortForwardingEnabled(): Boolean

  @RequiresEdt
  fun removePort(port: ForwardedPort): Boolean

  @RequiresEdt
  fun getPorts(label: String): List<ForwardedPort>

  @RequiresEdt
  fun getPorts(): List<ForwardedPort>

  @ApiStatus.ScheduledForRemoval
  @Deprecated("Please use getPorts() method instead or consider using methods from one of the dedicated interfaces: [GlobalPortForwardingManager] or [PerClientPortForwardingManager].")
  @RequiresEdt
  fun getPorts(hostPortNumber: Int): List<ForwardedPort>
}
