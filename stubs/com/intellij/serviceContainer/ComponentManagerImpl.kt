// Stand-in for the platform's service container: registered and light services, created on first use.
package com.intellij.serviceContainer

import com.intellij.configurationStore.ComponentStoreImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.impl.stores.ComponentStoreOwner
import com.intellij.openapi.components.impl.stores.IComponentStore
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job

/**
 * The client kind is kept but never read, so a client-level service is one shared instance here;
 * the platform makes one per client session.
 */
class ServiceDescriptor(val serviceInterface: String, val serviceImplementation: String, val classLoader: ClassLoader,
                        val client: ClientKind? = null)

abstract class ComponentManagerImpl(parentScope: CoroutineScope) : ComponentManager, ComponentStoreOwner {
  val coroutineScope: CoroutineScope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext.job))
  override val extensionArea: ExtensionsArea = ExtensionsArea()
  override val messageBus: MessageBus = MessageBus()
  private val descriptors = ConcurrentHashMap<String, ServiceDescriptor>()
  private val instances = ConcurrentHashMap<Class<*>, Any>()
  @Volatile private var disposed = false

  override val isDisposed: Boolean get() = disposed

  override val componentStore: IComponentStore by lazy { ComponentStoreImpl(this) }

  protected abstract val lightServiceLevel: Service.Level?

  fun registerService(descriptor: ServiceDescriptor) {
    descriptors[descriptor.serviceInterface] = descriptor
  }

  fun <T : Any> registerServiceInstance(serviceClass: Class<T>, instance: T) {
    instances[serviceClass] = instance
  }

  override fun <T : Any> getService(serviceClass: Class<T>): T? {
    instances[serviceClass]?.let { return serviceClass.cast(it) }
    val descriptor = descriptors[serviceClass.name]
    val implementation = when {
      descriptor != null -> Class.forName(descriptor.serviceImplementation, true, descriptor.classLoader)
      isLightService(serviceClass) -> serviceClass
      else -> return null
    }
    synchronized(this) {
      instances[serviceClass]?.let { return serviceClass.cast(it) }
      check(!disposed) { "$this is disposed" }
      val instance = instantiate(implementation)
      if (instance is PersistentStateComponent<*>) componentStore.initComponent(instance)
      instances[serviceClass] = instance
      if (instance is Disposable) Disposer.register(this, instance)
      return serviceClass.cast(instance)
    }
  }

  override fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = instances[serviceClass]?.let(serviceClass::cast)

  private fun isLightService(serviceClass: Class<*>): Boolean {
    val annotation = serviceClass.getAnnotation(Service::class.java) ?: return false
    val level = lightServiceLevel ?: return false
    return annotation.value.isEmpty() || level in annotation.value
  }

  /** Kotlin objects give their instance; classes get this manager and a coroutine scope as constructor arguments. */
  fun instantiate(implementation: Class<*>): Any {
    runCatching { implementation.getField("INSTANCE") }.getOrNull()?.takeIf { it.type == implementation }?.let { return it.get(null) }
    for (constructor in implementation.declaredConstructors.sortedByDescending { it.parameterCount }) {
      val arguments = constructor.parameterTypes.map { type ->
        when {
          type.isInstance(this) -> this
          type == CoroutineScope::class.java -> CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job))
          else -> null
        }
      }
      if (arguments.any { it == null }) continue
      constructor.isAccessible = true
      return constructor.newInstance(*arguments.toTypedArray())
    }
    error("No usable constructor in ${implementation.name}")
  }

  override fun dispose() {
    disposed = true
    coroutineScope.cancel()
  }
}
