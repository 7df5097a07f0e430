/*
 * Applies one setting change received from the remote side to the local settings of the service. A
 * change is dropped while the service is sending, when its project does not match the service's
 * project, or when the service rejects a known remote setting for that key. An accepted change
 * stores its serialized bytes in the lazy storage. It then optionally publishes the decoded value
 * on the application message bus, and emits a REMOTE_CHANGE reload event for the named component.
 */
package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.application
import com.jetbrains.rd.ide.model.SettingChangeModel
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsStorageService.ReloadEvent
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsStorageService.ReloadReason
import com.jetbrains.rd.platform.toProjectOrNull

/**
 * Applies a setting change received from the remote side to the local storage of [service].
 */
internal class RemoteSettingChangeHandler(
  private val service: RdSettingsStorageService,
) : suspend (SettingChangeModel) -> Unit {
  override suspend fun invoke(changeModel: SettingChangeModel) {
    // This check runs before any project lookup, so changes received while the service is sending
    // are ignored entirely.
    if (service.inSendingProcess) {
      return
    }

    val targetProject = changeModel.projectId?.toProjectOrNull()
    // This only logs; the check below still drops the change.
    if (changeModel.projectId != null && service.project != null && targetProject == null) {
      logger.warn("Failed to find a project with projectId=${changeModel.projectId}, service.project=${service.project}")
    }

    // The change passes only when both projects are null or are the same project; an unresolvable
    // projectId is dropped even for an application-level service.
    if (service.project != targetProject || targetProject == null && changeModel.projectId != null) {
      return
    }

    val remoteSetting = service.getRemoteSetting(null, changeModel.key)
    // If no remote setting is known for the key, the acceptance check is skipped and the change is
    // applied.
    if (remoteSetting != null && !service.shouldAcceptSettingChange(remoteSetting)) {
      SettingsLogsUtils.traceForKey(logger, changeModel.key) {
        "Rejected setting change from remote, model: $changeModel"
      }
      return
    }

    SettingsLogsUtils.traceForKey(logger, changeModel.key) {
      "Received setting change: key=${changeModel.key}," +
      " value=${changeModel.value}," +
      " clientId=${ClientId.currentOrNull}"
    }

    val effectiveKey = RdSettingsStorageService.getEffectiveKey(changeModel.key, changeModel.pluginId)
    // The bytes are stored without deserializing them, under the key that getEffectiveKey derives
    // from the key and plugin id.
    service.lazyStorage.putRemote(effectiveKey, LazySerializedValue.fromBytes(changeModel.value))

    if (Registry.`is`("rdct.settings.notify.listeners.about.received.values")) {
      SerializationUtils.deserializeValueAsJsonElement(changeModel.value)
        .onSuccess {
          application.messageBus.syncPublisher(RemoteSettingListener.REMOTE_SETTING_TOPIC).remoteSettingValueReceived(
            changeModel.projectId?.toProjectOrNull(),
            changeModel.key,
            changeModel.pluginId,
            changeModel.componentName,
            it
          )
        }
        .onFailure { logger.error("Failed to deserialize value for key ${changeModel.key} as JsonElement") }
    }

    // Without a component name, only the storage is updated; no reload event is emitted.
    changeModel.componentName?.let { componentName ->
      service.reloadFlow.emit(
        ReloadEvent(
          componentName = componentName,
          effectiveKeys = listOf(effectiveKey),
          reloadReason = ReloadReason.REMOTE_CHANGE,
        ))
    }
  }
}
