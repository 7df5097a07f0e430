package com.jetbrains.rd.platform.codeWithMe.focus

import com.jetbrains.codeWithMe.model.RdUserFocusNode
import java.awt.Component

/**
 * One kind of step on the path from a tool window to the focused component: it describes the step as a node and finds
 * the step again in another user's UI. Plug-ins contribute handlers for their node classes through
 * [UserFocusHandlerRegistry].
 */
interface UserFocusHandler<N : RdUserFocusNode, C : Component> {
  /** Whether the component is one this handler describes. */
  fun acceptComponent(component: Component): Boolean

  /** The node for the component on the way to the focus owner, or null when it adds no step. */
  fun getNode(component: C, focusOwner: Component): N?

  /**
   * Goes to the node inside the component, showing it when [highlight] is set. Returns the component to look for the
   * next node in, or null when the node's target is the component itself.
   */
  fun follow(component: C, node: N, highlight: Boolean): Component?

  /** An optional step may be missing from another user's UI; the path continues without it. */
  val isOptional: Boolean get() = false
}
