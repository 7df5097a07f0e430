// Stand-in for the platform's extension points: a named point holds the extensions registered for it.
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

interface ExtensionPointListener<T : Any> {
  fun extensionAdded(extension: T, pluginDescriptor: PluginDescriptor) {}
  fun extensionRemoved(extension: T, pluginDescriptor: PluginDescriptor) {}
}

class ExtensionPoint<T : Any>(val name: String) {
  private val extensions = CopyOnWriteArrayList<Pair<Lazy<T>, PluginDescriptor>>()
  private val listeners = CopyOnWriteArrayList<ExtensionPointListener<T>>()
  private val changeListeners = CopyOnWriteArrayList<() -> Unit>()

  val extensionList: List<T> get() = extensions.map { it.first.value }

  fun registerExtension(extension: T, pluginDescriptor: PluginDescriptor = PluginDescriptor.CORE) =
    addLazy(lazyOf(extension), pluginDescriptor)

  fun addLazy(extension: Lazy<T>, pluginDescriptor: PluginDescriptor) {
    extensions.add(extension to pluginDescriptor)
    if (listeners.isNotEmpty()) listeners.forEach { it.extensionAdded(extension.value, pluginDescriptor) }
    changeListeners.forEach { it() }
  }

  fun unregisterExtension(extension: T) {
    val entry = extensions.firstOrNull { it.first.isInitialized() && it.first.value === extension } ?: return
    extensions.remove(entry)
    listeners.forEach { it.extensionRemoved(extension, entry.second) }
    changeListeners.forEach { it() }
  }

  /** With [invokeForLoadedExtensions] the listener first hears of the extensions already there; it goes with [parentDisposable]. */
  fun addExtensionPointListener(listener: ExtensionPointListener<T>, invokeForLoadedExtensions: Boolean, parentDisposable: Disposable?) {
    if (invokeForLoadedExtensions) extensions.forEach { (extension, plugin) -> listener.extensionAdded(extension.value, plugin) }
    listeners.add(listener)
    if (parentDisposable != null) Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  /** The listener runs after each addition or removal until the scope ends. */
  fun addChangeListener(scope: CoroutineScope, listener: () -> Unit) {
    changeListeners.add(listener)
    scope.coroutineContext.job.invokeOnCompletion { changeListeners.remove(listener) }
  }
}

class ExtensionsArea {
  private val points = java.util.concurrent.ConcurrentHashMap<String, ExtensionPoint<*>>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getExtensionPoint(name: String): ExtensionPoint<T> = points.computeIfAbsent(name) { ExtensionPoint<T>(name) } as ExtensionPoint<T>

  fun <T : Any> getExtensionPoint(name: ExtensionPointName<T>): ExtensionPoint<T> = getExtensionPoint(name.name)

  fun hasExtensionPoint(name: String): Boolean = points.containsKey(name)
}

class ExtensionPointName<T : Any>(val name: String) {
  companion object {
    @JvmStatic fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }

  fun getPoint(area: ComponentManager? = null): ExtensionPoint<T> =
    (area ?: ApplicationManager.getApplication()).extensionArea.getExtensionPoint(name)

  val point: ExtensionPoint<T> get() = getPoint()

  val extensionList: List<T> get() = point.extensionList

  fun forEachExtensionSafe(consumer: (T) -> Unit) {
    for (extension in extensionList) {
      try {
        consumer(extension)
      }
      catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        Logger.getInstance(ExtensionPointName::class.java).error(e)
      }
    }
  }
}

data class PluginId(val idString: String) {
  companion object {
    @JvmStatic fun getId(idString: String): PluginId = PluginId(idString)
  }
}

open class PluginDescriptor(val pluginId: PluginId, val pluginClassLoader: ClassLoader?) {
  companion object {
    @JvmField val CORE = PluginDescriptor(PluginId("com.intellij"), PluginDescriptor::class.java.classLoader)
  }
}
