/*
 * Tracks which part of the IDE UI holds keyboard focus, exposes it as a reactive property, and can
 * replay a recorded tool window location to find or highlight the matching component. AWT focus
 * owner changes are debounced onto the EDT and handled by updateCurrentFocus, which classifies the
 * owner as editor area, a tool window path, or null. A path is built by climbing from the focused
 * component to its tool window decorator and asking registered handlers for one node per
 * component. findComponent and highlightFocus walk that path back down, searching for each node's
 * component under the previous match. Subclasses decide when updates are suppressed.
 */
package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.impl.EditorsSplitters
import com.intellij.openapi.project.Project
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.update.DebouncedUpdates
import com.jetbrains.codeWithMe.model.RdEditorAreaFocusLocation
import com.jetbrains.codeWithMe.model.RdFocusLocation
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.codeWithMe.model.RdUserFocusNode
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.beans.PropertyChangeListener
import javax.swing.JComponent
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * This is an abstract class for finding, highlighting and tracking UI focus location
 */
abstract class UserFocusManager(
  @JvmField protected val project: Project,
  coroutineScope: CoroutineScope,
) : LifetimedService() {
  /**
   * Focus events are batched with a 100 ms delay and then handled on the EDT by
   * updateCurrentFocus.
   */
  private val queue = DebouncedUpdates.forScope(coroutineScope, name = "CWMUserFocusManager", delay = 100.milliseconds)
    .withContext(Dispatchers.EDT).runLatest { updateCurrentFocus() }

  private val toolWindowHandler = ToolWindowUserFocusHandler(project)

  companion object {
    fun getInstance(project: Project): UserFocusManager = project.service()
  }

  /**
   * The mutable property stays private; callers only receive the read-only view, so only this
   * class writes it.
   */
  private val _currentFocus = Property<RdFocusLocation?>(null)
  fun getCurrentFocus(): IPropertyView<RdFocusLocation?> {
    return _currentFocus
  }

  /**
   * Returns null for the editor area, for no recorded focus, or for any location that is not a
   * tool window.
   */
  fun getCurrentActiveToolWindowId(): String? =
    (getCurrentFocus().value as? RdToolWindowFocusLocation)?.toolWindowId

  init {
    // The event payload is ignored because updateCurrentFocus re-reads the focus owner itself.
    val listener = PropertyChangeListener {
      queue.queue(Unit)
    }
    val keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    keyboardFocusManager.addPropertyChangeListener("focusOwner", listener)
    keyboardFocusManager.addPropertyChangeListener("permanentFocusOwner", listener)

    // Removing both listeners when the service lifetime ends stops the global KeyboardFocusManager
    // from keeping this service reachable.
    serviceLifetime.onTermination {
      keyboardFocusManager.removePropertyChangeListener("focusOwner", listener)
      keyboardFocusManager.removePropertyChangeListener("permanentFocusOwner", listener)
    }
  }

  /**
   * Locate user focus in the provided location.
   *
   * @return target component or null if could not be located
   */
  fun findComponent(userFocus: RdToolWindowFocusLocation): Component? {
    // For a path [A, B], the component matching A is found under the content root and passed to
    // A's handler's follow. If that follow returns X, B is searched under X. Whenever a follow
    // returns null, the component just matched is returned. A node with no handler, or a missing
    // non-optional node, gives null, and a missing optional node is skipped.
    val content = toolWindowHandler.getContent(userFocus) ?: return null
    var component: Component = content.component
    for (node in userFocus.path) {
      val handler = node.findFocusHandler()
      if (handler == null) break
      val nodeComponent = findComponentFor(handler, component)
      component = if (nodeComponent != null) {
        handler.follow(nodeComponent, node, false) ?: return nodeComponent
      }
      else {
        if (handler.isOptional) {
          continue
        }
        break
      }
    }
    return null
  }

  /**
   * Highlight other user's focus position in provided location.
   */
  fun highlightFocus(userFocus: RdToolWindowFocusLocation) {
    // This uses the same descent as findComponent but passes true to each follow and returns
    // nothing, stopping silently wherever findComponent would give up.
    toolWindowHandler.follow(userFocus) { rootComponent ->
      followNodesPath(userFocus.path, rootComponent)
    }
  }

  /**
   * Returning true makes updateCurrentFocus clear the focus instead of computing it.
   */
  abstract fun shouldSkipUpdatingFocusProperty(): Boolean

  /**
   * Recompute the current focus location from the keyboard focus owner
   */
  fun updateCurrentFocus() {
    if (project.isDisposed || shouldSkipUpdatingFocusProperty()) {
      _currentFocus.set(null)
      return
    }

    // When there is no focus owner, the previous value is kept unchanged.
    val c = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner ?: return
    // The editor area check comes first, so a component inside EditorsSplitters is never reported
    // as a tool window.
    val editorArea = UIUtil.getParentOfType(EditorsSplitters::class.java, c)

    if (editorArea != null) {
      _currentFocus.set(RdEditorAreaFocusLocation())
      return
    }

    // Focus outside both the editor area and any tool window clears the location.
    val internalDecorator = UIUtil.getParentOfType(InternalDecoratorImpl::class.java, c) ?: return _currentFocus.set(null)
    val toolWindowId = internalDecorator.toolWindowId

    _currentFocus.set(toolWindowHandler.createPath(id = toolWindowId, nodes = c.collectNodesPath(cutOffParent = internalDecorator)))
  }

  /**
   * Only components from the focus owner up to the decorator are visited, and the decorator itself
   * is excluded. Components with no handler or no node add nothing. The list is reversed so the
   * outermost node comes first, matching the top-down walks.
   */
  private fun Component.collectNodesPath(cutOffParent: JComponent): List<RdUserFocusNode> {
    val nodes = mutableListOf<RdUserFocusNode>()
    var component: Component? = this
    while (component != null && component != cutOffParent) {
      val handler = component.findFocusHandler()
      val node = handler?.getNode(component, this)
      if (node != null) {
        nodes.add(node)
      }

      component = component.parent
    }

    return nodes.reversed()
  }

  private fun followNodesPath(nodes: List<RdUserFocusNode>, rootComponent: Component) {
    var component = rootComponent
    for (node in nodes) {
      val handler = node.findFocusHandler()
      if (handler == null) return
      val nodeComponent = findComponentFor(handler, component)
      component = if (nodeComponent != null) {
        handler.follow(nodeComponent, node, true) ?: return
      }
      else {
        if (handler.isOptional) {
          continue
        }
        return
      }
    }
  }

  /**
   * The handler is looked up by the node's runtime class.
   */
  private fun RdUserFocusNode.findFocusHandler(): UserFocusHandler<RdUserFocusNode, Component>? =
    UserFocusHandlerRegistry.getInstance().forClass(this::class.java) as UserFocusHandler<RdUserFocusNode, Component>?

  private fun Component.findFocusHandler(): UserFocusHandler<RdUserFocusNode, Component>? =
    UserFocusHandlerRegistry.getInstance().point!!.extensionList
      .map { it.instance as UserFocusHandler<RdUserFocusNode, Component> }
      .find { it.acceptComponent(this) }

  /**
   * Because the search is breadth-first, the accepted component closest to the start wins.
   */
  private fun findComponentFor(handler: UserFocusHandler<*, *>, component: Component): Component? {
    return UIUtil.uiTraverser(component)
      .expandAndFilter(VisibleComponentFilter)
      .bfsTraversal()
      .find { handler.acceptComponent(it!!) }
  }
}
