package com.jetbrains.rd.platform.codeWithMe.settings

import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsStorageService.SettingChange
import com.jetbrains.rd.util.threading.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Sends each local setting change to the other side once the service's model is bound; changes made before that wait.
 * Sending runs on the protocol's thread, where changes from the other side arrive too, so that only this side's own
 * change comes back while it is being sent.
 */
internal class SettingChangeSender(
  private val service: RdSettingsStorageService,
) : FlowCollector<SettingChange<*>> {
  override suspend fun emit(value: SettingChange<*>) {
    // Suspends until the model is bound; the collector handles one change at a time, so later
    // changes wait behind this one in order.
    val model = service.model.get().await()
    // The switch to the protocol scheduler is needed: incoming changes are handled on that same
    // thread.
    withContext(model.protocolOrThrow.scheduler.asCoroutineDispatcher) { service.sendToModel(model, value) }
  }
}
