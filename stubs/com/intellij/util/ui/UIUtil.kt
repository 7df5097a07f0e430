// Stand-in for the platform's UI helpers: a component's ancestor of a type, and walks over component trees.
package com.intellij.util.ui

import java.awt.Component
import java.awt.Container

object UIUtil {
  /** The component itself or its nearest ancestor of the type. */
  @JvmStatic fun <T : Any> getParentOfType(type: Class<out T>, component: Component?): T? =
    generateSequence(component) { it.parent }.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }

  @JvmStatic fun uiTraverser(root: Component?): UiTraverser = UiTraverser(root) { true }
}

/** A walk over a component tree; the filter decides both which components come out and which are looked into. */
class UiTraverser(private val root: Component?, private val filter: (Component) -> Boolean) {
  fun expandAndFilter(condition: (Component) -> Boolean): UiTraverser = UiTraverser(root) { filter(it) && condition(it) }

  fun bfsTraversal(): Sequence<Component> = sequence {
    val queue = ArrayDeque(listOfNotNull(root).filter(filter))
    while (queue.isNotEmpty()) {
      val component = queue.removeFirst()
      yield(component)
      if (component is Container) component.components.filterTo(queue, filter)
    }
  }
}
