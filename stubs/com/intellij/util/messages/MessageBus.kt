// Stand-in for the platform's message bus: a topic's publisher calls every subscriber's handler.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

  override fun toString(): String = "Topic($displayName)"
}

class MessageBus {
  private val subscribers = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

  /**
   * Reaches only the subscribers on this bus; the platform's bus by default also delivers the
   * message to its child buses, such as each project's bus for the application's bus.
   */
  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when {
        method.declaringClass == Any::class.java -> method.invoke(this, *(args ?: emptyArray()))
        else -> {
          for (handler in subscribers[topic].orEmpty()) {
            try {
              method.invoke(handler, *(args ?: emptyArray()))
            }
            catch (e: InvocationTargetException) {
              throw e.targetException
            }
          }
          null
        }
      }
    })

  fun connect(parent: Disposable? = null): MessageBusConnection = MessageBusConnection(this).also { if (parent != null) Disposer.register(parent, it) }

  internal fun add(topic: Topic<*>, handler: Any) = subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() }.add(handler)

  internal fun remove(topic: Topic<*>, handler: Any) = subscribers[topic]?.remove(handler)
}

class MessageBusConnection(private val bus: MessageBus) : Disposable {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions.add(topic to handler)
    bus.add(topic, handler)
  }

  override fun dispose() = subscriptions.forEach { (topic, handler) -> bus.remove(topic, handler) }
}
