/*
 * Defines the callbacks that port-forwarding code calls when a forwarded port's presentation,
 * read-only status, exposed URL or state changes. Every method has an empty default body, so an
 * implementer overrides only the events it cares about. The two stateChanged overloads are
 * chained: the ServerSocketPortState variant converts its argument with toClientPortState and
 * hands it to the ClientPortState variant, so listeners that override only the older overload
 * still get state updates.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.util.NlsContexts
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.toClientPortState
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls
import javax.swing.Icon

interface ForwardedPortListener {
  /**
   * Both the old and the new value are passed, and either may be null, so a listener can tell a
   * value being cleared from one being set.
   */
  fun nameChanged(port: ForwardedPort, @Nls oldName: String?, @Nls newName: String?) {}
  fun descriptionChanged(port: ForwardedPort, @Nls oldDescription: String?, @Nls newDescription: String?) {}
  fun iconChanged(port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {}
  fun tooltipChanged(port: ForwardedPort, @NlsContexts.Tooltip oldTooltip: String?, @NlsContexts.Tooltip newTooltip: String?) {}
  fun becameReadOnly(port: ForwardedPort, @Nls reason: String?) {}
  fun exposedUrlChanged(port: ForwardedPort, newUrl: String) {}

  @ApiStatus.ScheduledForRemoval
  @Deprecated(message = "Scheduled for removal in 2025.1", replaceWith = ReplaceWith("com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPortListener.stateChanged(com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort, com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState)", imports = arrayOf("com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState")))
  fun stateChanged(port: ForwardedPort, newState: ClientPortState) {}
  /**
   * An override of this overload that does not call super stops the deprecated ClientPortState
   * overload from being reached for that listener.
   */
  fun stateChanged(port: ForwardedPort, newState: ServerSocketPortState) {
    @Suppress("DEPRECATION")
    stateChanged(port, newState.toClientPortState())
  }
}
