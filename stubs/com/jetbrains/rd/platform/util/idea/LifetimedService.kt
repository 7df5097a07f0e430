// Stand-in for the rd platform's service base whose lifetime ends when the service is disposed.
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

abstract class LifetimedService : Disposable {
  private val definition = LifetimeDefinition()
  val serviceLifetime = definition.lifetime

  override fun dispose() = definition.terminate()
}
