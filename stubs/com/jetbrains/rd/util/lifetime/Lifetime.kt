// Stand-in for the rd library's lifetimes: nested scopes whose termination actions run in reverse order.
package com.jetbrains.rd.util.lifetime

import java.io.Closeable

open class Lifetime internal constructor() {
  private val actions = mutableListOf<() -> Unit>()
  @Volatile var isAlive: Boolean = true
    private set

  /** Adds the action, or returns false when this lifetime is already terminated. */
  fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(actions) {
    if (isAlive) actions.add(action)
    isAlive
  }

  fun onTermination(action: () -> Unit) {
    onTerminationIfAlive(action)
  }

  fun onTermination(closeable: Closeable) = onTermination { closeable.close() }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested ->
    if (!onTerminationIfAlive { nested.terminate() }) nested.terminate()
  }

  protected fun doTerminate() {
    val toRun = synchronized(actions) {
      if (!isAlive) return
      isAlive = false
      actions.toList().also { actions.clear() }
    }
    for (action in toRun.asReversed()) {
      try {
        action()
      }
      catch (e: Throwable) {
        com.intellij.openapi.diagnostic.Logger.getInstance(Lifetime::class.java).error("Termination action failed", e)
      }
    }
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  fun terminate() = doTerminate()
}
