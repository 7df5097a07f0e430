package com.jetbrains.rd.platform.codeWithMe.focus

import java.awt.Component

/**
 * Which components the search for a path node looks at and into: hidden ones are not where a user can be.
 */
internal object VisibleComponentFilter : (Component) -> Boolean {
  /**
   * Checks only the component's own flag, not whether its parents show.
   */
  override fun invoke(component: Component): Boolean = component.isVisible
}
