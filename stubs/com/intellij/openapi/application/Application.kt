// Stand-in for the platform's Application and ApplicationManager.
package com.intellij.openapi.application

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ComponentManager
import javax.swing.SwingUtilities

interface Application : ComponentManager {
  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  /** The service of each client session of the kind. */
  fun <T : Any> getServices(serviceClass: Class<T>, kind: ClientKind): List<T> =
    ClientSessionsManager.getAppSessions(kind).mapNotNull { it.getService(serviceClass) }
}

object ApplicationManager {
  private var application: Application? = null

  /**
   * This throws before an application is set, whereas the platform's getApplication returns null
   * then.
   */
  @JvmStatic fun getApplication(): Application = application ?: error("The application is not started")

  @JvmStatic fun setApplication(value: Application) {
    application = value
  }
}
