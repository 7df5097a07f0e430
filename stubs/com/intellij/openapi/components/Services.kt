// Stand-in for the platform's component model: component managers, @Service and the service look-ups.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.extensions.PluginDescriptor

interface ComponentManager : Disposable {
  fun <T : Any> getService(serviceClass: Class<T>): T?
  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T?
  @Suppress("UNCHECKED_CAST")
  fun <T> loadClass(className: String, pluginDescriptor: PluginDescriptor): Class<T> =
    Class.forName(className, true, pluginDescriptor.pluginClassLoader) as Class<T>
  val extensionArea: ExtensionsArea
  val messageBus: com.intellij.util.messages.MessageBus
  val isDisposed: Boolean
}

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
                                            ?: error("Cannot find service ${T::class.java.name}")

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java) ?: error("Cannot find service ${T::class.java.name}")
