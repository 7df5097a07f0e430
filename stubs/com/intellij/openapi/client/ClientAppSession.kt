// Stand-in for the platform's client sessions: the local one and one for each connected client.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.IProtocol

enum class ClientKind {
  LOCAL, REMOTE, FRONTEND, ALL;

  fun matches(kind: ClientKind): Boolean = this == ALL || this == kind
}

interface ClientAppSession : ComponentManager {
  val clientId: ClientId
  val type: ClientKind
  /** The protocol end of this session's connection; null for the local session. */
  val protocol: IProtocol?
  val isLocal: Boolean get() = type == ClientKind.LOCAL
}

/** A client session's part of a project. */
interface ClientProjectSession : ComponentManager {
  val project: Project
  val appSession: ClientAppSession
}

object ClientSessionsManager {
  private val sessions get() = (com.intellij.idea.Host.application).sessions

  @JvmStatic fun getAppSessions(kind: ClientKind): List<ClientAppSession> = sessions.filter { kind.matches(it.type) }

  @JvmStatic fun getAppSession(clientId: ClientId): ClientAppSession? = sessions.firstOrNull { it.clientId == clientId }
}

object ClientSessionsUtil {
  /** The session that the current client id names; the local one when it names none. */
  @JvmStatic fun getCurrentSession(componentManager: ComponentManager): ClientAppSession =
    ClientSessionsManager.getAppSession(ClientId.current) ?: ClientSessionsManager.getAppSession(ClientId.localId)!!

  /** Runs the action for each session of the kind, under that session's client id. */
  @JvmStatic fun forEachSession(componentManager: ComponentManager, kind: ClientKind, action: (ClientAppSession) -> Unit) {
    for (session in ClientSessionsManager.getAppSessions(kind)) {
      ClientId.withClientId(session.clientId) { action(session) }
    }
  }
}
