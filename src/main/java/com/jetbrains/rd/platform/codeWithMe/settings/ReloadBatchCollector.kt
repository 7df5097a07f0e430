package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.openapi.application.EDT
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsStorageService.ReloadEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Reloads the components of a batch of reload requests on the EDT, one reload per component.
 */
internal class ReloadBatchCollector(
  private val service: RdSettingsStorageService,
) : FlowCollector<List<ReloadEvent>> {
  override suspend fun emit(value: List<ReloadEvent>) {
    // The batch is merged first, so a component named by several events reloads once; emit waits
    // until the EDT reloads finish.
    withContext(Dispatchers.EDT, ComponentStatesReloader(ReloadEvent.merge(value), service))
  }
}
