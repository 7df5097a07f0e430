// Stand-in for the platform's class-keyed extensions: beans that name a class and the implementation serving it.
package com.intellij.openapi.util

import com.intellij.idea.impl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPoint
import com.intellij.openapi.extensions.PluginAware
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.util.KeyedLazyInstance

open class ClassExtension<T : Any>(private val epName: String) {
  /** The extension point, or null while no plug-in declares it. */
  val point: ExtensionPoint<KeyedLazyInstance<T>>?
    get() = ApplicationManager.getApplication().extensionArea.takeIf { it.hasExtensionPoint(epName) }?.getExtensionPoint(epName)

  /** The implementation registered for the class or its nearest superclass. */
  fun forClass(t: Class<*>): T? {
    val extensions = point?.extensionList ?: return null
    // Only the superclass chain is searched here. The platform's ClassExtension also looks at
    // implemented interfaces.
    return generateSequence(t) { it.superclass }.firstNotNullOfOrNull { c -> extensions.firstOrNull { it.key == c.name }?.instance }
  }
}

class ClassExtensionPoint<T : Any> : KeyedLazyInstance<T>, PluginAware {
  lateinit var forClass: String
  lateinit var implementationClass: String
  private var loader: ClassLoader? = javaClass.classLoader

  override val key: String get() = forClass

  @Suppress("UNCHECKED_CAST")
  override val instance: T by lazy {
    ApplicationManager.getApplication().impl.instantiate(Class.forName(implementationClass, true, loader)) as T
  }

  override fun setPluginDescriptor(pluginDescriptor: PluginDescriptor) {
    loader = pluginDescriptor.pluginClassLoader ?: loader
  }
}
