/*
 * Translates a server socket's state into the matching client port state, carrying over the bound
 * port number or the failure reason.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ClientPortState
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState

fun ServerSocketPortState.toClientPortState(): ClientPortState = when (this) {
  is ServerSocketPortState.Bound -> ClientPortState.Assigned(port)
  is ServerSocketPortState.FailedToBind -> ClientPortState.FailedToAssign(reason)
}
