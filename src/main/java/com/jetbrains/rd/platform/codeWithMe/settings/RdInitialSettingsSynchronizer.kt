/*
 * Pushes the current values of synced persistent settings components to an
 * RdSettingsStorageService. sendInitialSettings chooses the settings extension point for a project
 * or the application. It then registers a listener that runs sendSettingsForComponentIfNeeded
 * under the local client id for each SettingsComponentDescriptor. That method loads the settings
 * class, drops components that aren't synced and runs logging-only sanity checks. It then reads
 * the state from the live service, or from serialized storage when the service isn't created, and
 * sends it either as one XML element or property by property. Every value passes through
 * sendInitialValueToModel, which patches CodeInsightSettings and calls setItem.
 */
package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.codeWithMe.ClientId
import com.intellij.configurationStore.ComponentSerializationUtil
import com.intellij.configurationStore.StateStorageBase
import com.intellij.configurationStore.XmlSerializer
import com.intellij.configurationStore.__platformSerializer
import com.intellij.configurationStore.getStateSpecOrError
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.settings.SettingsComponentDescriptor
import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.impl.stores.stateStore
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.extensions.ExtensionPointListener
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.platform.settings.JsonElementSettingSerializerDescriptor
import com.intellij.platform.settings.PersistenceStateComponentPropertyTag
import com.intellij.platform.settings.SettingDescriptor
import com.intellij.serialization.xml.createSettingKey
import com.intellij.util.xmlb.BeanBinding
import com.intellij.util.xmlb.deserializeNestedBindingInto
import com.intellij.util.xmlb.isPropertySkipped
import com.intellij.util.xmlb.jdomToJson
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.jdom.Element
import org.jetbrains.annotations.TestOnly

internal val logger = logger<RdInitialSettingsSynchronizer>()

/**
 * Holds no state of its own; everything it needs arrives as parameters, so calls for different
 * component managers don't interfere.
 */
object RdInitialSettingsSynchronizer {
  /** Should be implemented in tests only to ignore checks on per-client registration */
  @TestOnly
  interface IgnorePerClientCheck

  /**
   * Sends initial values of the settings components registered in the settings extension point to the client.
   */
  internal fun sendInitialSettings(lifetime: Lifetime, componentManager: ComponentManager, settingsService: RdSettingsStorageService) {
    // Only projects and the application have a settings extension point; any other manager is
    // logged as an error and no listener is registered.
    val epName = when (componentManager) {
      is Project -> SettingsComponentDescriptor.PROJECT_EP_NAME
      is Application -> SettingsComponentDescriptor.APPLICATION_EP_NAME
      else -> {
        logger.error("Unsupported component manager type: ${componentManager.javaClass.name}")
        return
      }
    }
    val extensionPoint = componentManager.extensionArea.getExtensionPoint(epName)

    // The true argument makes the listener also run for extensions already registered, so existing
    // and later-loaded components are both sent. The nested disposable removes the listener when
    // the lifetime ends.
    extensionPoint.addExtensionPointListener(object : ExtensionPointListener<SettingsComponentDescriptor> {
      override fun extensionAdded(extension: SettingsComponentDescriptor, pluginDescriptor: PluginDescriptor) {
        // A failure for one component is logged and swallowed, so it doesn't stop the other
        // extensions from being processed.
        runCatching {
          // Required because sendSettingsForComponentIfNeeded checks that it runs under the local
          // client id and throws otherwise.
          ClientId.withExplicitClientId(ClientId.localId) {
            sendSettingsForComponentIfNeeded(componentManager, settingsService, extension)
          }
        }.getOrLogException(logger)
      }
    }, true, lifetime.createNestedDisposable())
  }

  // Only logs and never throws or changes anything, so a misconfigured component is still sent
  // after its errors are reported.
  private fun checkSettingsClass(
    componentManager: ComponentManager,
    pluginDescriptor: PluginDescriptor,
    settingsClass: Class<out Any>,
    stateSpec: State,
  ) {
    val noStateLoadedMethod = PersistentStateComponent<*>::noStateLoaded.name
    try {
      // getDeclaredMethod only sees methods declared on this exact class, so an override placed in
      // a superclass still produces the error.
      settingsClass.getDeclaredMethod(noStateLoadedMethod)
    } catch (e: NoSuchMethodException) {
      logger.error("Settings class ${settingsClass.name} does not override $noStateLoadedMethod method," +
                   "synchronization may work incorrectly")
    }

    // The per-client registration check needs the service declarations of an
    // IdeaPluginDescriptorImpl. With any other descriptor it is an error only for per-client
    // components, unless the descriptor implements IgnorePerClientCheck.
    if (pluginDescriptor !is IdeaPluginDescriptorImpl) {
      if (stateSpec.perClient) {
        if (pluginDescriptor is IgnorePerClientCheck) return

        logger.error("Plugin descriptor for ${settingsClass.name} is not a IdeaPluginDescriptorImpl, can't check if " +
                     "${settingsClass.name} is registered as a per-client service. Descriptor class: ${pluginDescriptor.javaClass.name}")
      }
      else {
        // All other checks only work with a IdeaPluginDescriptorImpl (they deal with the serviceDescriptors data from
        // container descriptors).
        logger.trace { "Plugin descriptor for ${settingsClass.name} is not a IdeaPluginDescriptorImpl, skipping the settings service check. Descriptor class: ${pluginDescriptor.javaClass.name}" }
      }
      return
    }

    val servicesContainer = when (componentManager) {
      is Project -> pluginDescriptor.projectContainerDescriptor
      is Application -> pluginDescriptor.appContainerDescriptor
      else -> {
        logger.error("Unsupported component manager type: ${componentManager.javaClass.name}")
        return
      }
    }

    // Matches on either the implementation or the interface name, and takes the first match.
    val serviceDescriptor = servicesContainer.services
      .firstOrNull { it.serviceImplementation == settingsClass.name || it.serviceInterface == settingsClass.name }
    // A missing declaration is an error only for per-client components; otherwise the class may be
    // a light service with no XML entry.
    if (serviceDescriptor == null) {
      if (stateSpec.perClient) {
        logger.error("Settings class ${settingsClass.name} is marked as per-client (@State(perClient = true)), " +
                     "but not registered as a service in the XML file. It must be declared as a per-client" +
                     "service (client=\"all\")")
      }
      else {
        logger.trace { "Failed to find service descriptor for ${settingsClass.name}, maybe it is marked with @Service" }
      }
      return
    }
    else if (stateSpec.perClient && serviceDescriptor.client != ClientKind.ALL) {
      logger.error("Settings service ${settingsClass.name} is marked as per-client (@State(perClient = true)), " +
                   "but not registered as a per-client service (client=\"all\")")
    }
  }

  /**
   * Sends current values of the settings component's properties to [RdSettingsStorageService.setItem]
   * if the component is synced.
   */
  internal fun sendSettingsForComponentIfNeeded(componentManager: ComponentManager,
                                                settingsService: RdSettingsStorageService,
                                                descriptor: SettingsComponentDescriptor
  ) {
    // Throws IllegalStateException when called under a non-local client id.
    check(ClientId.isCurrentlyUnderLocalId) { "Sending initial settings values must be called under local clientId" }

    if (logger.isTraceEnabled) {
      logger.trace("Processing settings for ${descriptor.implementationClass} for ${componentManager.javaClass.simpleName}")
    }

    @Suppress("UNCHECKED_CAST")
    val settingsClass = componentManager.loadClass<PersistentStateComponent<*>>(descriptor.implementationClass, descriptor.pluginDescriptor)
    val stateSpec = getStateSpecOrError(settingsClass)
    // Returns before checkSettingsClass, so the checks run only for synced components.
    if (!settingsService.isComponentSynced(stateSpec.name)) {
      if (logger.isTraceEnabled) logger.trace("Skipping ${stateSpec.name} component because it isn't synced")
      return
    }

    checkSettingsClass(componentManager, descriptor.pluginDescriptor, settingsClass, stateSpec)

    val pluginId = descriptor.pluginDescriptor.pluginId.idString
    val stateClass = ComponentSerializationUtil.getStateClass<Any>(settingsClass)
    // Doesn't create the service, so sending initial values never forces it to load; without an
    // instance the state comes from storage instead.
    val serviceInstance = componentManager.getServiceIfCreated(settingsClass)
    if (serviceInstance != null) {
      SettingsLogsUtils.traceForKey(logger, stateSpec.name) { "Getting state of ${stateSpec.name} from a loaded service ${settingsClass.name}" }
      val initialState = serviceInstance.state
      // An Element state is sent whole under the component name; any other state class must have a
      // BeanBinding and is sent one property at a time.
      if (stateClass == Element::class.java) {
        sendSerializedElement(stateSpec, settingsService, initialState as Element?, pluginId)
      }
      else {
        val beanBinding = __platformSerializer().getRootBinding(stateClass)
        if (beanBinding is BeanBinding) {
          sendSerializedBeanBinding(beanBinding, stateSpec, settingsService, initialState, null, pluginId)
        }
        else {
          logger.error("Unsupported binding type for settings class ${settingsClass.name}: ${beanBinding::class.java.name}")
        }
      }
    }
    else {
      SettingsLogsUtils.traceForKey(logger, stateSpec.name) { "Getting serialized state of ${stateSpec.name} from a storage, service is not loaded yet" }
      // May be null, for example when no roamable storage exists; the bean path then sends the
      // defaults of a fresh instance.
      val serializedState: Element? = loadSerializedState(componentManager, stateSpec)
      if (stateClass == Element::class.java) {
        sendSerializedElement(stateSpec, settingsService, serializedState, pluginId)
      }
      else {
        val beanBinding = __platformSerializer().getRootBinding(stateClass)
        if (beanBinding is BeanBinding) {
          sendSerializedBeanBinding(beanBinding, stateSpec, settingsService, null, serializedState, pluginId)
        }
        else {
          logger.error("Unsupported binding type for settings class ${settingsClass.name}: ${beanBinding::class.java.name}")
        }
      }
    }
  }

  // Takes the first roamable storage in the order given by DeprecatedStoragesLastComparator. If
  // none is roamable, or the storage isn't a StateStorageBase, it logs an error and returns null.
  private fun loadSerializedState(componentManager: ComponentManager, stateSpec: State): Element? {
    val storageManager = componentManager.stateStore.storageManager
    val storageSpec = stateSpec.storages
      .sortedWith(DeprecatedStoragesLastComparator<Storage>())
      .firstOrNull { it.roamingType.isRoamable }

    if (storageSpec == null) {
      logger.error("Failed to choose a storage for ${stateSpec.name} settings component")
      return null
    }

    val storage = storageManager.getStateStorage(storageSpec)
    if (storage !is StateStorageBase<*>) {
      logger.error("Failed to get serialized state for ${stateSpec.name}, expected StateStorageBase, found ${storage.javaClass.name}")
      return null
    }

    return storage.getSerializedState(stateSpec.name)
  }

  /**
   * Sends the current value of each property of the [stateSpec]'s settings component.
   * If a serialized state is present, its values are deserialized into the state before sending.
   */
  private fun sendSerializedBeanBinding(
    beanBinding: BeanBinding,
    stateSpec: State,
    settingsService: RdSettingsStorageService,
    initialState: Any?,
    serializedState: Element?,
    pluginId: String
  ) {
    // Both callers pass exactly one of initialState and serializedState. The deserialization below
    // therefore only fills a fresh default instance and never writes into the live service's
    // state.
    val state = initialState ?: beanBinding.newInstance()

    val filter = XmlSerializer.getJdomSerializer().defaultSerializationFilter
    for (propertyBinding in beanBinding.bindings!!) {
      val propertyName = propertyBinding.propertyName
      // Each property has its own key, built from the component name and the property name.
      val settingKey = createSettingKey(stateSpec.name, propertyName)
      // Runs before deserialization, so properties that won't be sent are never read from the
      // serialized XML.
      if (!shouldSendInitialValue(settingsService, stateSpec, settingKey)) continue

      // Use serialized state for the default values for the property binding
      serializedState?.let { deserializeNestedBindingInto(state, it, propertyBinding) }
      // A property that the default serialization filter would omit is sent as null instead of its
      // value.
      val isPropertySkipped = isPropertySkipped(filter, propertyBinding, beanBinding, state, true)

      val value = if (isPropertySkipped) null else propertyBinding.toJson(state, null)
      // Taken from the actual state instance, which becomes the class recorded in the
      // PersistenceStateComponentPropertyTag.
      val clazz = state::class.java
      sendInitialValueToModel(value, settingKey, pluginId, settingsService, stateSpec, clazz)
    }
  }

  // The whole component is one setting keyed by its name; a null element is sent as a null value.
  private fun sendSerializedElement(stateSpec: State, settingsService: RdSettingsStorageService, serializedState: Element?, pluginId: String) {
    if (!shouldSendInitialValue(settingsService, stateSpec, stateSpec.name)) return

    val jsonElement = serializedState?.let { jdomToJson(it) }
    sendInitialValueToModel(jsonElement, stateSpec.name, pluginId, settingsService, stateSpec, Element::class.java)
  }

  private fun sendInitialValueToModel(
    rawJsonElement: JsonElement?,
    settingKey: String,
    pluginId: String,
    settingsService: RdSettingsStorageService,
    stateSpec: State,
    stateClass: Class<out Any>,
  ) {
    val jsonElement = fixInitialValue(settingKey, rawJsonElement)

    SettingsLogsUtils.traceForKey(logger, settingKey) { "Set initial value for $settingKey: $jsonElement" }

    // Every value is tagged both as a local XML value and with its component name and state class,
    // and is serialized as raw JSON.
    val settingDescriptor = SettingDescriptor(
      settingKey,
      PluginId.getId(pluginId),
      listOf(LocalXMLValueTag, PersistenceStateComponentPropertyTag(stateSpec.name, stateClass)),
      JsonElementSettingSerializerDescriptor
    )

    settingsService.setItem(settingDescriptor, jsonElement)
  }

  /**
   * Sets the `name` attribute of the CodeInsightSettings value to `state`.
   */
  private fun fixInitialValue(settingKey: String, value: JsonElement?): JsonElement? {
    // For example, {"a":1} becomes {"a":1,"name":"state"}, an existing name is overwritten, and
    // null becomes {"name":"state"}. Non-object values and all other keys pass through unchanged.
    val fixedValue = if (settingKey == "CodeInsightSettings" && value is JsonObject) {
      val valueMap = value.toMutableMap()
      valueMap["name"] = JsonPrimitive("state")
      JsonObject(valueMap)
    }
    else {
      if (settingKey == "CodeInsightSettings" && value == null) {
        JsonObject(mapOf("name" to JsonPrimitive("state")))
      }
      else value
    }

    // JsonObject compares by content, so nothing is logged when name was already "state".
    if (fixedValue != value)
      SettingsLogsUtils.traceForKey(logger, settingKey) { "Fixed value: $value => $fixedValue for $settingKey" }

    return fixedValue
  }

  private fun shouldSendInitialValue(settingsService: RdSettingsStorageService, stateSpec: State, settingKey: String): Boolean {
    // A null result means no remote setting info is known for the key; shouldSendInitialValue
    // decides what that means.
    val remoteSettingInfo = settingsService.getRemoteSetting(null, settingKey)
    if (!settingsService.shouldSendInitialValue(remoteSettingInfo)) {
      SettingsLogsUtils.traceForKey(logger, settingKey) { "Skipping $settingKey, because we should not send the initial value for it" }
      return false
    }

    // Missing remote info counts as not allowed. A mismatch with @State(perClient) is only logged,
    // and the value is still sent.
    val allowedInCwm = remoteSettingInfo?.allowedInCwm ?: false
    if (allowedInCwm != stateSpec.perClient) {
      logger.error("Setting $settingKey is synchronized as ${if (allowedInCwm) "allowed" else "not allowed"} in CWM," +
                   "but marked with @State(perClient = ${stateSpec.perClient})")
    }
    return true
  }

  // Reads the named component's XML from the storage's current data, without loading the component
  // itself.
  private fun <T> StateStorageBase<T>.getSerializedState(componentName: String): Element? {
    return getSerializedState(storageData, null, componentName, false)
  }
}
