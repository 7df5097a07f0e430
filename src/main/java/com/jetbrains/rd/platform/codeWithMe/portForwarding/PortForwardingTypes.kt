package com.jetbrains.rd.platform.codeWithMe.portForwarding

enum class PortType { TCP }

/**
 * Which side holds the server socket and which side it connects to; the two values swap them.
 */
enum class PortDirectionType {
  /** The client listens and connects to the host's port. */
  HOST_TO_CLIENT,
  /** The host listens and connects to the client's port. */
  CLIENT_TO_HOST
}

/**
 * Refused carries the message of the PortAlreadyForwardedException that refused it.
 */
sealed interface PortForwardingResult {
  class Success(val port: ForwardedPort) : PortForwardingResult
  class Refused(val reason: String) : PortForwardingResult
}

class PortAlreadyForwardedException(portNumber: Int) : Exception("Port $portNumber is already forwarded")

/**
 * Its names match ServerSocketPortPickingStrategy, which the per-client manager converts to by
 * name.
 */
enum class ClientPortPickingStrategy { REASSIGN_WHEN_BUSY, FAIL_IF_BUSY }

class ClientPortAttributes(val preferredPortNumber: Int, val strategy: ClientPortPickingStrategy)

sealed interface ClientPortState {
  data class Assigned(val clientPort: Int) : ClientPortState
  data class FailedToAssign(val reason: String) : ClientPortState
}
