// Stand-in for the rd framework's bindable and reactive entities: signals, optional properties, maps and calls.
package com.jetbrains.rd.framework.base

import com.intellij.codeWithMe.ClientId.Companion.asContextElement
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdDynamic
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class RdBindableBase : IRdDynamic {
  @Volatile override var protocol: IProtocol? = null
  var location: String = ""
  private val children = mutableListOf<Pair<String, RdBindableBase>>()

  protected fun <T : RdBindableBase> child(name: String, entity: T): T = entity.also { children.add(name to it) }

  /**
   * Binding here takes no lifetime and nothing ever unbinds an entity, unlike rd, where an entity
   * is bound under a lifetime and unbound when that lifetime ends.
   */
  open fun bind(protocol: IProtocol, location: String) {
    this.protocol = protocol
    this.location = location
    children.forEach { (name, child) -> child.bind(protocol, "$location.$name") }
  }
}

abstract class RdReactiveBase : RdBindableBase() {
  override fun bind(protocol: IProtocol, location: String) {
    super.bind(protocol, location)
    (protocol as Protocol).register(location, this)
  }

  protected fun send(message: Any?) = (protocol as? Protocol)?.send(location, message)

  abstract fun onWireReceived(message: Any?)
}

/** A signal: a local fire reaches local handlers and the peer's twin. */
class RdSignal<T> : RdReactiveBase(), ISource<T> {
  private val signal = Signal<T>()

  fun fire(value: T) {
    send(value)
    signal.fire(value)
  }

  override fun onWireReceived(message: Any?) {
    @Suppress("UNCHECKED_CAST")
    signal.fire(message as T)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = signal.advise(lifetime, handler)

  fun adviseOn(lifetime: Lifetime, scheduler: IScheduler, handler: (T) -> Unit) =
    signal.advise(lifetime) { value -> scheduler.queue { if (lifetime.isAlive) handler(value) } }
}

/** A property that may have no value yet; setting it reaches the peer. */
class RdOptionalProperty<T : Any> : RdReactiveBase(), IOptPropertyView<T> {
  private val change = Signal<T>()
  @Volatile override var valueOrNull: T? = null
    private set

  fun set(value: T) {
    if (update(value)) send(value)
  }

  private fun update(value: T): Boolean {
    if (valueOrNull == value) return false
    valueOrNull = value
    change.fire(value)
    return true
  }

  @Suppress("UNCHECKED_CAST")
  override fun onWireReceived(message: Any?) {
    update(message as T)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    change.advise(lifetime, handler)
    valueOrNull?.let { if (lifetime.isAlive) handler(it) }
  }
}

/** A map whose bindable values get twins on the peer, each entry with a lifetime that ends on its removal. */
class RdMap<K : Any, V : Any> : RdReactiveBase() {
  private val entries = ConcurrentHashMap<K, Pair<V, LifetimeDefinition>>()
  private val added = Signal<Triple<Lifetime, K, V>>()

  operator fun get(key: K): V? = entries[key]?.first

  fun put(key: K, value: V): V? {
    val old = putLocal(key, value)
    send(Put(key, value))
    return old
  }

  fun remove(key: K): V? {
    val old = removeLocal(key) ?: return null
    send(Remove(key))
    return old
  }

  private fun putLocal(key: K, value: V): V? {
    val old = removeLocal(key)
    val protocol = protocol
    if (value is RdBindableBase && protocol != null) value.bind(protocol, "$location[$key]")
    val entryLifetime = LifetimeDefinition()
    entries[key] = value to entryLifetime
    added.fire(Triple(entryLifetime, key, value))
    return old
  }

  private fun removeLocal(key: K): V? = entries.remove(key)?.let { (value, lifetime) -> lifetime.terminate(); value }

  @Suppress("UNCHECKED_CAST")
  override fun onWireReceived(message: Any?) {
    when (message) {
      is Put<*, *> -> {
        val value = message.value
        // A bindable value arrives as a new instance made by its no-argument constructor, so its
        // fields start from their defaults rather than from the sender's values, unlike rd, which
        // reads the value from the wire with its serializer.
        putLocal(message.key as K, (if (value is RdBindableBase) value.javaClass.getDeclaredConstructor().newInstance() else value) as V)
      }
      is Remove<*> -> removeLocal(message.key as K)
    }
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val adviseLifetime = lifetime.createNested()
    added.advise(adviseLifetime) { (entryLifetime, key, value) -> handleEntry(lifetime, entryLifetime, key, value, handler) }
    entries.forEach { (key, entry) -> handleEntry(lifetime, entry.second, key, entry.first, handler) }
  }

  private fun handleEntry(outer: Lifetime, entryLifetime: Lifetime, key: K, value: V, handler: (Lifetime, K, V) -> Unit) {
    val nested = outer.createNested()
    if (!entryLifetime.onTerminationIfAlive { nested.terminate() }) nested.terminate()
    if (nested.isAlive) handler(nested, key, value)
  }

  private class Put<K, V>(val key: K, val value: V)
  private class Remove<K>(val key: K)
}

interface IRdEndpoint<TReq, TRes> {
  fun setSuspend(handler: suspend (Lifetime, TReq) -> TRes)
}

/** A call: the request runs the handler that the peer's twin set, and its answer comes back. */
class RdCall<TReq, TRes> : RdReactiveBase(), IRdEndpoint<TReq, TRes> {
  @Volatile private var handler: (suspend (Lifetime, TReq) -> TRes)? = null
  private val pending = ConcurrentHashMap<Long, CompletableDeferred<TRes>>()
  private var nextId = 0L

  override fun setSuspend(handler: suspend (Lifetime, TReq) -> TRes) {
    this.handler = handler
  }

  suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes {
    val result = CompletableDeferred<TRes>()
    val id = synchronized(pending) { nextId++ }
    pending[id] = result
    lifetime.onTermination { result.cancel() }
    send(Request(id, request))
    try {
      return result.await()
    }
    finally {
      pending.remove(id)
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun onWireReceived(message: Any?) {
    when (message) {
      is Request<*> -> {
        val protocol = protocol!!
        CoroutineScope(Dispatchers.Default + protocol.clientId.asContextElement()).launch {
          val answer = runCatching {
            val handler = handler ?: error("No handler is set for the call at $location")
            handler(protocol.lifetime, message.request as TReq)
          }
          send(Response(message.id, answer))
        }
      }
      is Response<*> -> {
        val deferred = pending[message.id] ?: return
        message.result.fold({ deferred.complete(it as TRes) }, { deferred.completeExceptionally(it) })
      }
    }
  }

  private class Request<TReq>(val id: Long, val request: TReq)
  private class Response<TRes>(val id: Long, val result: Result<TRes>)
}
