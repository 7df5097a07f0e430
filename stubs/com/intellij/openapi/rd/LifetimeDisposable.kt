// Stand-in for the platform's bridge from a disposable to an rd lifetime.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

fun Disposable.createLifetime(): Lifetime = LifetimeDefinition().also { definition -> Disposer.register(this) { definition.terminate() } }

fun Lifetime.createNestedDisposable(debugName: String = "lifetimeToDisposable"): Disposable =
  Disposer.newDisposable(debugName).also { disposable -> onTermination { Disposer.dispose(disposable) } }
