// Stand-in for the platform's component store: storage files of the options folder, and reloading a component from
// the values the settings service holds for its keys (as the platform's settings controller asks the plug-in's service).
package com.intellij.configurationStore

import com.intellij.ide.settings.SettingsComponentDescriptor
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.impl.stores.IComponentStore
import com.intellij.openapi.project.Project
import com.intellij.platform.settings.JsonElementSettingSerializerDescriptor
import com.intellij.platform.settings.PersistenceStateComponentPropertyTag
import com.intellij.platform.settings.SettingDescriptor
import com.intellij.serialization.xml.createSettingKey
import com.intellij.util.xmlb.BeanBinding
import com.intellij.util.xmlb.Binding
import com.intellij.util.xmlb.SerializationFilter
import com.intellij.util.xmlb.deserializeNestedBindingInto
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsStorageService
import java.lang.reflect.ParameterizedType
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.jdom.Element
import org.jdom.input.SAXBuilder

open class ComponentStoreImpl(private val componentManager: ComponentManager) : IComponentStore {
  override val storageManager: StateStorageManager = StateStorageManager(
    if (componentManager is Project) Path.of(componentManager.basePath!!, ".idea") else Path.of(PathManager.getConfigPath(), "options"))
  private val modificationCounts = ConcurrentHashMap<String, Int>()

  fun incrementModificationCount(componentName: String) {
    modificationCounts.merge(componentName, 1, Int::plus)
  }

  /**
   * Each created settings component of the names gets its current state overlaid with the values that the settings
   * service of the current client holds for its properties. Element states are left as they are.
   */
  override fun reloadStates(componentNames: Set<String>) {
    val epName = if (componentManager is Project) SettingsComponentDescriptor.PROJECT_EP_NAME else SettingsComponentDescriptor.APPLICATION_EP_NAME
    val owner = if (componentManager is Application) ClientSessionsUtil.getCurrentSession(componentManager) else componentManager
    val settings = owner.getServiceIfCreated(RdSettingsStorageService::class.java) ?: return
    for (descriptor in componentManager.extensionArea.getExtensionPoint(epName).extensionList) {
      val componentClass = componentManager.loadClass<PersistentStateComponent<Any>>(descriptor.implementationClass, descriptor.pluginDescriptor)
      val name = getStateSpecOrError(componentClass).name
      if (name !in componentNames) continue
      for (component in setOfNotNull(componentManager.getServiceIfCreated(componentClass), owner.getServiceIfCreated(componentClass))) {
        val state = component.state?.takeIf { it !is Element } ?: continue
        for (property in BeanBinding(state.javaClass).bindings) {
          val key = SettingDescriptor(createSettingKey(name, property.propertyName), descriptor.pluginDescriptor.pluginId,
                                      listOf(PersistenceStateComponentPropertyTag(name, state.javaClass)), JsonElementSettingSerializerDescriptor)
          val result = settings.getItem(key)
          if (result.isResolved) property.fromJson(state, result.get())
        }
        component.loadState(state)
      }
    }
  }

  /** A settings component declared on its settings extension point starts from the state that its storage file holds. */
  @Suppress("UNCHECKED_CAST")
  override fun initComponent(component: PersistentStateComponent<*>) {
    component as PersistentStateComponent<Any>
    val epName = if (componentManager is Project) SettingsComponentDescriptor.PROJECT_EP_NAME else SettingsComponentDescriptor.APPLICATION_EP_NAME
    // Returns early for components not declared on the settings extension point, leaving them
    // without loadState or noStateLoaded; the platform's store loads state for every component
    // that has @State.
    if (componentManager.extensionArea.getExtensionPoint(epName).extensionList.none { it.implementationClass == component.javaClass.name }) return
    val stateSpec = getStateSpecOrError(component.javaClass)
    val storage = stateSpec.storages.sortedBy { it.deprecated }.firstOrNull { it.roamingType.isRoamable }
      ?.let { storageManager.getStateStorage(it) as XmlFileStorage }
    val element = storage?.let { it.getSerializedState(it.storageData, component, stateSpec.name, false) } ?: return component.noStateLoaded()
    val stateClass = ComponentSerializationUtil.getStateClass<Any>(component.javaClass)
    if (stateClass == Element::class.java) return component.loadState(element)
    val binding = BeanBinding(stateClass)
    component.loadState(binding.newInstance().also { state -> binding.bindings.forEach { deserializeNestedBindingInto(state, element, it) } })
  }
}

class StateStorageManager(private val folder: Path) {
  /**
   * Resolves the storage value directly inside one folder and creates a new storage on each call,
   * whereas the platform keeps one storage per file.
   */
  fun getStateStorage(storageSpec: Storage): StateStorage = XmlFileStorage(folder.resolve(storageSpec.value))
}

interface StateStorage

abstract class StateStorageBase<T> : StateStorage {
  abstract val storageData: T
  abstract fun getSerializedState(storageData: T, component: Any?, componentName: String, archive: Boolean): Element?
}

/** A storage file: `<component name="...">` elements under its root, read when asked. */
class XmlFileStorage(private val file: Path) : StateStorageBase<Map<String, Element>>() {
  /**
   * Parses the file again on every read and keeps nothing cached, unlike the platform's file
   * storages, which hold the data they have loaded.
   */
  override val storageData: Map<String, Element>
    get() = if (!Files.exists(file)) emptyMap()
    else SAXBuilder().build(file.toFile()).rootElement.getChildren("component").filterIsInstance<Element>().associateBy { it.getAttributeValue("name") }

  /**
   * Ignores the component and archive arguments and looks up only the name.
   */
  override fun getSerializedState(storageData: Map<String, Element>, component: Any?, componentName: String, archive: Boolean): Element? =
    storageData[componentName]
}

object ComponentSerializationUtil {
  /** The type argument of [PersistentStateComponent] that the class or one of its superclasses gives. */
  @Suppress("UNCHECKED_CAST")
  @JvmStatic fun <T> getStateClass(componentClass: Class<*>): Class<T> {
    val type = generateSequence(componentClass) { it.superclass }.flatMap { it.genericInterfaces.asSequence() }
      .filterIsInstance<ParameterizedType>().first { it.rawType == PersistentStateComponent::class.java }.actualTypeArguments[0]
    return ((type as? ParameterizedType)?.rawType ?: type) as Class<T>
  }
}

fun getStateSpecOrError(componentClass: Class<*>): State =
  componentClass.getAnnotation(State::class.java) ?: error("No @State on ${componentClass.name}")

object XmlSerializer {
  @JvmStatic fun getJdomSerializer(): JdomSerializer = JdomSerializer
}

object JdomSerializer {
  /** Leaves out the properties that hold their default value. */
  val defaultSerializationFilter = SerializationFilter { binding, bean -> binding.get(bean) != binding.get(BeanBinding(bean.javaClass).newInstance()) }
}

object PlatformSerializer {
  fun getRootBinding(type: Class<*>): Binding = BeanBinding(type)
}

@Suppress("FunctionName")
fun __platformSerializer(): PlatformSerializer = PlatformSerializer
