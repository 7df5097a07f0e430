// Stand-in for the platform's Disposer: a tree of disposables, children disposed before their parent.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  @JvmStatic fun newDisposable(debugName: String = ""): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = "Disposable($debugName)"
  }

  @JvmStatic fun register(parent: Disposable, child: Disposable) {
    val disposeNow = synchronized(this) {
      if (parent in disposed) true else { children.getOrPut(parent) { mutableListOf() }.add(child); false }
    }
    // A parent that is already disposed makes the child disposed at once, while the platform
    // throws.
    if (disposeNow) dispose(child)
  }

  @JvmStatic fun dispose(disposable: Disposable) {
    val list = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    list.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}
