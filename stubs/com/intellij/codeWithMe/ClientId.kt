// Stand-in for the platform's ClientId: which client session the running code serves.
package com.intellij.codeWithMe

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

data class ClientId(val value: String) {
  companion object {
    private val threadClientId = ThreadLocal<ClientId?>()

    @JvmStatic val localId: ClientId = ClientId("Host")

    @JvmStatic val currentOrNull: ClientId? get() = threadClientId.get()

    @JvmStatic @JvmName("currentOrNullValue") fun getCurrentOrNull(): ClientId? = currentOrNull

    @JvmStatic val current: ClientId get() = currentOrNull ?: localId

    @JvmStatic val isCurrentlyUnderLocalId: Boolean get() = current == localId

    @JvmStatic fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val old = threadClientId.get()
      threadClientId.set(clientId)
      try {
        return action()
      }
      finally {
        threadClientId.set(old)
      }
    }

    @JvmStatic fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T = withClientId(clientId, action)

    fun ClientId.asContextElement(): CoroutineContext = ClientIdContextElement(this)

    /** The client id carried by a coroutine context, if any. */
    val CoroutineContext.clientId: ClientId? get() = this[ClientIdContextElement]?.clientId

    fun coroutineContext(): CoroutineContext = ClientIdContextElement(current)

    internal fun set(clientId: ClientId?): ClientId? = threadClientId.get().also { threadClientId.set(clientId) }
  }
}

class ClientIdContextElement(val clientId: ClientId) : AbstractCoroutineContextElement(Key), ThreadContextElement<ClientId?> {
  companion object Key : CoroutineContext.Key<ClientIdContextElement>

  override fun updateThreadContext(context: CoroutineContext): ClientId? = ClientId.set(clientId)

  override fun restoreThreadContext(context: CoroutineContext, oldState: ClientId?) {
    ClientId.set(oldState)
  }
}
