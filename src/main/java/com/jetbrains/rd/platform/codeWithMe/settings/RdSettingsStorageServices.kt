package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.settings.RemoteSettingInfo
import com.intellij.idea.AppMode
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking

/**
 * The application's settings service of a client session: the guest's own session is the frontend side, every other
 * session the backend side.
 */
internal class AppRdSettingsStorageService(session: ClientAppSession, coroutineScope: CoroutineScope) : RdSettingsStorageService(
  null, coroutineScope,
  if (session.type == ClientKind.FRONTEND) RemoteSettingInfo.Endpoint.Frontend else RemoteSettingInfo.Endpoint.Backend,
) {
  override val endpointConnected: Deferred<*> get() = model.get()
  override val isRemoteDev: Boolean get() = AppMode.isRemoteDevHost()
}

/** A project's settings service of a client session, on the same side as the session's application service. */
internal class ProjectRdSettingsStorageService(session: ClientProjectSession, coroutineScope: CoroutineScope) : RdSettingsStorageService(
  session.project, coroutineScope,
  if (session.appSession.type == ClientKind.FRONTEND) RemoteSettingInfo.Endpoint.Frontend else RemoteSettingInfo.Endpoint.Backend,
) {
  override val endpointConnected: Deferred<*> get() = model.get()
  override val isRemoteDev: Boolean get() = AppMode.isRemoteDevHost()
}

/**
 * Binds each end's settings model to that end's settings services when a guest connects: the session's application
 * service and its services of the open projects. The services run under the session's client id.
 */
internal class RdSettingsStorageServiceBinder : RootExtListener<SettingsModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: SettingsModel) = ClientId.withClientId(session.clientId) {
    // Only projects open at this moment are bound, after the application service.
    val projects = ProjectManager.getInstance().openProjects.toList()
    // The session's service comes first, then one per open project; a missing service throws.
    val services = (listOf(session) + projects).map { it.getService(RdSettingsStorageService::class.java)!! }
    // The services are bound one after another, and the calling thread blocks until all are bound.
    runBlocking { services.forEach { it.bindWithModel(model) } }
  }
}
