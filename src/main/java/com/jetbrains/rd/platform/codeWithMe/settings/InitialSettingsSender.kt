package com.jetbrains.rd.platform.codeWithMe.settings

import kotlinx.coroutines.CoroutineScope

/**
 * Once the service's endpoint is connected, sends the initial values of the settings components of its component
 * manager to the other side.
 */
internal class InitialSettingsSender(
  private val service: RdSettingsStorageService,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Suspends until connected; if the wait is cancelled, nothing is sent.
    service.endpointConnected.await()
    RdInitialSettingsSynchronizer.sendInitialSettings(service.serviceLifetime, service.componentManager, service)
  }
}
