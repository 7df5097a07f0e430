/*
 * Keeps an in-memory store of setting values for a project, or for the application when there is
 * none, and syncs eligible ones with a remote SettingsModel. setItem filters keys by their
 * RemoteSettingInfo and the current mode, stores the value in lazyStorage and emits a
 * SettingChange into a shared flow; a collector started in init forwards those changes, and
 * sendToModel fires them on the model. bindWithModel completes the model deferred and subscribes
 * RemoteSettingChangeHandler to incoming changes. Reload requests on reloadFlow are debounced into
 * batches for ReloadBatchCollector, and forceReloadComponentState reloads component state on the
 * EDT. The setting-info map and the set of synced components are rebuilt whenever
 * RemoteSettingInfoProvider extensions change.
 */
package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.codeInsight.actions.ReaderModeSettingsListener
import com.intellij.codeWithMe.ClientId
import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.configurationStore.ComponentStoreImpl
import com.intellij.ide.settings.RemoteSettingInfo
import com.intellij.ide.settings.RemoteSettingInfoProvider
import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.UISettings
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.impl.stores.ComponentStoreOwner
import com.intellij.openapi.components.impl.stores.IComponentStore
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.adviseSuspendPreserveClientId
import com.intellij.platform.settings.GetResult
import com.intellij.platform.settings.PersistenceStateComponentPropertyTag
import com.intellij.platform.settings.SettingDescriptor
import com.intellij.platform.util.coroutines.flow.debounceBatch
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.SettingChangeModel
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.platform.util.idea.LifetimedService
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.JsonObject
import org.jdom.Element
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.NonNls

abstract class RdSettingsStorageService(
  internal val project: Project?,
  protected val coroutineScope: CoroutineScope,
  private val localEndpoint: RemoteSettingInfo.Endpoint,
  skipInit: Boolean = false,
) : LifetimedService() {
  /**
   * Resolves to the application when project is null, so state reloads go to the application
   * store.
   */
  internal val componentManager: ComponentManager
    get() = project ?: getApplication()

  abstract val endpointConnected: Deferred<*>
  abstract val isRemoteDev: Boolean

  internal val lazyStorage: LazySettingsStorage = LazySettingsStorage()
  /**
   * With an unbounded extra buffer, tryEmit in setItem never fails because the buffer is full.
   */
  private val settingsChangeFlow = MutableSharedFlow<SettingChange<*>>(extraBufferCapacity = Int.MAX_VALUE)
  internal val reloadFlow: MutableSharedFlow<ReloadEvent> = MutableSharedFlow(extraBufferCapacity = Int.MAX_VALUE)

  /**
   * Re-entrancy flag for sendToModel; a nested send while a fire is in progress fails its require
   * check.
   */
  internal var inSendingProcess = false

  /**
   * Both references are replaced wholesale by rebuildMap, so readers always get a complete
   * snapshot and never a half-filled map.
   */
  private val settingInfoMap = AtomicReference<Map<String, RemoteSettingInfo>>(emptyMap())
  private val syncedComponentsSet = AtomicReference<Set<String>>(emptySet())

  /**
   * Completed exactly once by bindWithModel; a later complete attempt returns false.
   */
  internal val model: AtomicReference<CompletableDeferred<SettingsModel>> = AtomicReference(CompletableDeferred())

  init {
    RemoteSettingInfoProvider.EP_NAME.point.addChangeListener(coroutineScope) { rebuildMap() }
    rebuildMap()
    if (!skipInit) {
      // UNDISPATCHED subscribes the collector before the constructor returns; a shared flow
      // without replay drops emissions that arrive while there are no subscribers.
      coroutineScope.launch(ClientId.coroutineContext(), start = CoroutineStart.UNDISPATCHED) {
        settingsChangeFlow.collect(SettingChangeSender(this@RdSettingsStorageService))
      }
      coroutineScope.launch(ClientId.coroutineContext(), start = CoroutineStart.UNDISPATCHED) {
        reloadFlow.debounceBatch(RELOAD_DEBOUNCE_DELAY).collect(ReloadBatchCollector(this@RdSettingsStorageService))
      }
    }
  }

  /**
   * On duplicate keys, a later provider overrides an earlier one through putAll. A component
   * counts as synced when any of its keys is synchronized; the component is the key prefix before
   * the first dot, so "UISettings.x" yields "UISettings".
   */
  private fun rebuildMap() {
    val newSettingInfoMap = HashMap<String, RemoteSettingInfo>()
    val newPluginIdMap = HashMap<String, String>()
    RemoteSettingInfoProvider.EP_NAME.forEachExtensionSafe {
      newSettingInfoMap.putAll(it.remoteSettingsInfo)
      newPluginIdMap.putAll(it.getPluginIdMapping(localEndpoint))
    }
    lazyStorage.updatePluginIdMap(newPluginIdMap)
    settingInfoMap.set(newSettingInfoMap)
    syncedComponentsSet.set(
      newSettingInfoMap
        .filterValues { it.direction != RemoteSettingInfo.Direction.DoNotSynchronize }
        .keys
        .map { it.substringBefore('.') }
        .toSet()
    )
  }

  /**
   * One-direction settings are sent only from their source endpoint. Outside remote development, a
   * setting also needs allowedInCwm.
   */
  private fun shouldSyncKey(settingInfo: RemoteSettingInfo?): Boolean {
    if (settingInfo == null) return false
    val direction = settingInfo.direction
    if (direction == RemoteSettingInfo.Direction.DoNotSynchronize) return false
    if (direction.from != localEndpoint && direction.isOneDirectionOnly) return false
    if (!isRemoteDev && !settingInfo.allowedInCwm) return false
    return true
  }

  /**
   * Only the endpoint a setting flows from pushes its first stored value.
   */
  internal fun shouldSendInitialValue(settingInfo: RemoteSettingInfo?): Boolean {
    if (settingInfo == null) return false
    return settingInfo.direction.from == localEndpoint
  }

  internal fun isComponentSynced(componentName: String) =
    componentName in syncedComponentsSet.get()

  /**
   * Hook for subclasses to veto incoming changes; the base class accepts all of them.
   */
  internal open fun shouldAcceptSettingChange(settingInfo: RemoteSettingInfo): Boolean = true

  /**
   * effectiveKeys use the getEffectiveKey form, plugin id then key, which is how the literal keys
   * checked here are written.
   */
  protected open fun fireSettingsChanged(componentName: String, effectiveKeys: List<String>) {
    when (componentName) {
      "UISettings" -> {
        if ("com.intellij.UISettings.DIFFERENT_TOOLWINDOW_BACKGROUND" in effectiveKeys) {
          LafManager.getInstance().applyAltColors()
        }
      }
      "ReaderModeSettings" -> {
        project?.let { it.messageBus.syncPublisher(ReaderModeSettingsListener.TOPIC).modeChanged(it) }
      }
      "EditorSettings" -> {
        EditorUtil.reinitSettings()
        if (effectiveKeys.any { it in breadcrumbsSettingKeys }) {
          UISettings.getInstance().fireUISettingsChanged()
        }
      }
    }
  }

  internal open suspend fun forceReloadComponentState(
    componentName: String,
    effectiveKeys: List<String>,
    reloadReason: ReloadReason,
  ) {
    // Reloading state and firing UI notifications must happen on the EDT.
    ThreadingAssertions.assertEventDispatchThread()

    SettingsLogsUtils.traceForKey(logger, componentName) {
      "Reloading component state: $componentName, clientId=${ClientId.getCurrentOrNull()}"
    }

    // Names from getComponentName have dots replaced by dashes, so both spellings are reloaded,
    // e.g. "a-b" reloads "a-b" and "a.b".
    val componentsToReload = if (componentName.contains('-')) {
      setOf(componentName, componentName.replace('-', '.'))
    } else setOf(componentName)

    // Prefers the owner's own component store, then an IComponentStore service, and otherwise
    // throws.
    val stateStore = (componentManager as? ComponentStoreOwner)?.componentStore
                     ?: componentManager.getService(IComponentStore::class.java)
                     ?: throw serviceNotFoundError(componentManager, IComponentStore::class.java)

    stateStore.reloadStates(componentsToReload)
    // Bumps the modification count only when the store is a ComponentStoreImpl.
    for (componentToReload in componentsToReload) {
      (stateStore as? ComponentStoreImpl)?.incrementModificationCount(componentToReload)
    }
    fireSettingsChanged(componentName, effectiveKeys)
  }

  open suspend fun bindWithModel(settingsModel: SettingsModel) {
    // The initial sender is launched before the model is completed, on Dispatchers.Default.
    coroutineScope.launch(Dispatchers.Default, block = InitialSettingsSender(this))
    // A second bind logs an error and returns without subscribing the handler again.
    if (!model.get().complete(settingsModel)) {
      logger.error("Attempted to rebind the settings model, model was already initialized")
      return
    }
    // The subscription is tied to serviceLifetime and keeps the client id of the incoming change.
    settingsModel.settingsChanges.adviseSuspendPreserveClientId(serviceLifetime, start = CoroutineStart.UNDISPATCHED,
                                                                handler = RemoteSettingChangeHandler(this))
  }

  /**
   * Looks up in this order: the full key, then the component name, then both again with dashes
   * turned into dots. For keyString "a-b.x" the lookups are "a-b.x", "a-b", "a.b.x" and "a.b". A
   * dotted match is still returned, but it is logged as an error once per name.
   */
  fun getRemoteSetting(key: SettingDescriptor<*>?, keyString: String): RemoteSettingInfo? {
    val infoMap = settingInfoMap.get()

    // try to get an exact match by extended key
    infoMap[keyString]?.let { return it }

    val componentName = key?.let { getComponentName(it) } ?: keyString.split(".").first()
    // try to get an exact match by componentName
    infoMap[componentName]?.let { return it }

    if ('-' in componentName) {
      val fixedComponentName = componentName.replace("-", ".")
      val fixedKeyString = keyString.replace(componentName, fixedComponentName)
      (infoMap[fixedKeyString] ?: infoMap[fixedComponentName])?.let {
        if (alreadyLoggedDashComponentNames.add(componentName)) {
          logger.error("Some RemoteSettingInfoProvider has dots in component name: should be \"$componentName\"" +
                       (if (keyString != componentName) " (in a setting key \"$keyString\")" else "") +
                       ", but found \"$fixedComponentName\"")
        }
        return it
      }
    }

    return null
  }

  /**
   * Makes sure each dashed component name is logged at most once, even across threads.
   */
  private val alreadyLoggedDashComponentNames = ConcurrentCollectionFactory.createConcurrentSet<String>()

  internal fun <T> sendToModel(model: SettingsModel, change: SettingChange<T>) {
    val (key, value) = change
    logger.traceForKey(change.key) {
      "Sending setting change: ${change.key.key} == ${change.value}, clientId=${ClientId.getCurrentOrNull()}, full key info: ${change.key}"
    }
    val projectId = project?.getRdProjectId()
    val componentName = getComponentName(key)
    // A non-null value that fails to serialize is dropped without sending; a null value is sent as
    // null.
    val serializedValue = if (value != null) SerializationUtils.serializeValue(key, value) ?: return else null
    require(!inSendingProcess)
    inSendingProcess = true
    try {
      // Throws CancellationException once the service scope is cancelled; the finally block still
      // clears the flag.
      coroutineScope.ensureActive()
      model.settingsChanges.fire(
        SettingChangeModel(projectId, key.key, key.pluginId.idString, componentName, serializedValue)
      )
    }
    finally {
      inSendingProcess = false
    }
  }

  /**
   * Answers inapplicable when lazyStorage holds nothing for the key, and otherwise the stored
   * value decoded for that descriptor.
   */
  open fun <T> getItem(key: SettingDescriptor<T>): GetResult<T?> {
    val value = lazyStorage[key]
    if (value != null) {
      return GetResult.resolved(value[key])
    }
    return GetResult.inapplicable()
  }

  @Suppress("UNCHECKED_CAST")
  open fun <T> setItem(key: SettingDescriptor<T>, value: T?): Boolean {
    val settingInfo = getRemoteSetting(key, key.key)
    if (!shouldSyncKey(settingInfo)) return false

    // A JsonObject whose only key is "name" is stored as null when the property's state class is a
    // JDOM Element.
    val actualValue = if (value is JsonObject && value.keys.singleOrNull() == "name") {
      val tag = key.tags.filterIsInstance<PersistenceStateComponentPropertyTag>().singleOrNull()
      if (tag?.stateClass == Element::class.java) null else value
    }
    else {
      value
    }

    // For LocalXMLValueTag keys, the first stored value wins and later writes are rejected.
    if (key.tags.any { it is LocalXMLValueTag } && key in lazyStorage) {
      logger.traceForKey(key) {
        "Rejecting item ${key.key} = $actualValue, because in-memory value is not null already, clientId=${ClientId.getCurrentOrNull()}"
      }
      return false
    }
    logger.traceForKey(key) {
      "Setting item: ${key.key} = $actualValue, clientId=${ClientId.getCurrentOrNull()}"
    }
    val oldLazyValue = lazyStorage.put(key, LazySerializedValue.fromValue(actualValue))
    // Because && binds tighter than ||, this emits when the key is new and this endpoint is its
    // source, or when the stored value actually changed. The method returns true only when it
    // emits.
    if (oldLazyValue == null && shouldSendInitialValue(settingInfo) || oldLazyValue != null && oldLazyValue.get(key) != actualValue) {
      if (!settingsChangeFlow.tryEmit(SettingChange(key, actualValue))) {
        logger.error("Failed to emit a setting change")
      }
      return true
    }
    return false
  }

  @ApiStatus.Internal
  enum class ReloadReason {
    REMOTE_CHANGE,
    LOCAL_HOST_CHANGE,
    LOCAL_CONTROLLER_CHANGE,
  }

  /**
   * A component name together with the keys that changed in it and the merged reason for reloading
   * it.
   */
  data class ReloadEvent(val componentName: String, val effectiveKeys: List<String>, val reloadReason: ReloadReason) {
    companion object {
      /**
       * Groups events by component, unions their keys and merges their reasons. For example, A[k1]
       * with REMOTE_CHANGE and A[k1,k2] with LOCAL_HOST_CHANGE become A[k1,k2] with REMOTE_CHANGE.
       */
      fun merge(eventList: List<ReloadEvent>): List<ReloadEvent> {
        return eventList
          .groupBy { it.componentName }
          .map { (componentName, events) ->
            val keys = events.flatMap { it.effectiveKeys }.distinct()
            val reason = mergeReasons(events.map { it.reloadReason })
            ReloadEvent(componentName, keys, reason)
          }
      }

      /**
       * A local reason survives only if every event agrees on it; any mix falls back to
       * REMOTE_CHANGE.
       */
      private fun mergeReasons(reasons: List<ReloadReason>) = when {
        reasons.all { it == ReloadReason.LOCAL_HOST_CHANGE } -> ReloadReason.LOCAL_HOST_CHANGE
        reasons.all { it == ReloadReason.LOCAL_CONTROLLER_CHANGE } -> ReloadReason.LOCAL_CONTROLLER_CHANGE
        else -> ReloadReason.REMOTE_CHANGE
      }
    }
  }

  data class SettingChange<T>(val key: SettingDescriptor<T>, val value: T?)

  companion object {
    private val RELOAD_DEBOUNCE_DELAY = 100.milliseconds

    private val breadcrumbsSettingKeys = setOf(
      "com.intellij.EditorSettings.languageBreadcrumbsMap",
      "com.intellij.EditorSettings.SHOW_BREADCRUMBS_ABOVE",
      "com.intellij.EditorSettings.SHOW_BREADCRUMBS",
    )

    /**
     * Uses the first PersistenceStateComponentPropertyTag, so "a.b" becomes "a-b"; returns null
     * when the key has no such tag.
     */
    fun getComponentName(key: SettingDescriptor<*>): String? =
      key.tags
        .filterIsInstance<PersistenceStateComponentPropertyTag>()
        .firstOrNull()
        ?.componentName
        ?.replace(".", "-")

    /**
     * For example, pluginId "com.intellij" and key "EditorSettings.SHOW_BREADCRUMBS" give
     * "com.intellij.EditorSettings.SHOW_BREADCRUMBS".
     */
    fun getEffectiveKey(key: String, pluginId: String): String =
      pluginId + "." + key

    /**
     * Traces under the effective key, so the message is only built when tracing applies to that
     * key.
     */
    fun Logger.traceForKey(key: SettingDescriptor<*>, @NonNls lazyMessage: () -> String) {
      SettingsLogsUtils.traceForKey(this, getEffectiveKey(key.key, key.pluginId.idString), lazyMessage)
    }
  }
}
