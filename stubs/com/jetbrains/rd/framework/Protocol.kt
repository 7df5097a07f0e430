// Stand-in for the rd framework: a protocol end joined to its peer inside one JVM. What one end changes
// reaches the peer's twin entity on the peer's scheduler, in order.
package com.jetbrains.rd.framework

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdReactiveBase
import com.jetbrains.rd.platform.protocol.RdDispatcher
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import java.util.concurrent.ConcurrentHashMap

interface IRdDynamic {
  val protocol: IProtocol?
}

val IRdDynamic.protocolOrThrow: IProtocol get() = protocol ?: error("$this is not bound to a protocol")

interface IProtocol : IRdDynamic {
  val name: String
  val scheduler: IScheduler
  val lifetime: Lifetime
  /** The client whose connection this end is: calls arriving here run under it. */
  val clientId: ClientId
  fun <T : RdBindableBase> getOrCreateExtension(clazz: Class<T>, create: () -> T): T
}

class Protocol(override val name: String, override val clientId: ClientId, override val lifetime: Lifetime) : IProtocol {
  override val scheduler: IScheduler = RdDispatcher(name)
  override val protocol: IProtocol get() = this
  lateinit var peer: Protocol
  private val entities = ConcurrentHashMap<String, RdReactiveBase>()
  private val extensions = ConcurrentHashMap<Class<*>, RdBindableBase>()
  private var backlog: MutableList<() -> Unit>? = mutableListOf()

  companion object {
    /** Two ends of one connection, each with its own scheduler, models and client id. */
    fun pair(hostClientId: ClientId, guestClientId: ClientId, lifetime: Lifetime): Pair<Protocol, Protocol> {
      val host = Protocol("host", hostClientId, lifetime)
      val guest = Protocol("guest", guestClientId, lifetime)
      host.peer = guest
      guest.peer = host
      return host to guest
    }
  }

  override fun <T : RdBindableBase> getOrCreateExtension(clazz: Class<T>, create: () -> T): T = synchronized(extensions) {
    clazz.cast(extensions.getOrPut(clazz) { create().also { it.bind(this, clazz.simpleName) } })
  }

  fun register(location: String, entity: RdReactiveBase) {
    entities[location] = entity
  }

  /** Delivers a message to the peer's entity at the same location, on the peer's scheduler, once the wire is up. */
  fun send(location: String, message: Any?) {
    if (!lifetime.isAlive) return
    synchronized(this) { backlog?.let { it.add { send(location, message) }; return } }
    peer.scheduler.queue {
      val entity = peer.entities[location] ?: peer.bindExtensionFor(location)
      if (entity == null) Logger.getInstance(Protocol::class.java).warn("${peer.name}: no entity at $location")
      else entity.onWireReceived(message)
    }
  }

  /** Opens the wire once both ends are set up: what was sent while they were being set up goes out first, in order. */
  fun start() = synchronized(this) {
    val sent = backlog
    backlog = null
    sent?.forEach { it() }
  }

  /** A model first used on the other end comes to life here too, as a twin of the same class. */
  private fun bindExtensionFor(location: String): RdReactiveBase? {
    val clazz = peer.extensions.keys.firstOrNull { location.startsWith(it.simpleName + ".") } ?: return null
    @Suppress("UNCHECKED_CAST")
    getOrCreateExtension(clazz as Class<RdBindableBase>) { clazz.getDeclaredConstructor().newInstance() }
    return entities[location]
  }
}
