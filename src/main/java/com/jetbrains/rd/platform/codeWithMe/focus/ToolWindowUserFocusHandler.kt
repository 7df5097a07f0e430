package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.codeWithMe.model.RdUserFocusNode
import java.awt.Component

/**
 * The first step of a tool window focus location: the tool window and the content it shows.
 */
class ToolWindowUserFocusHandler(private val project: Project) {
  /**
   * Null when the tool window is not registered or shows no selected content.
   */
  fun getContent(userFocus: RdToolWindowFocusLocation): Content? =
    ToolWindowManager.getInstance(project).getToolWindow(userFocus.toolWindowId)?.contentManager?.selectedContent

  /** Shows the tool window, then follows the rest of the path from its content's component. */
  fun follow(userFocus: RdToolWindowFocusLocation, followNodes: (Component) -> Unit) {
    // An unregistered tool window ends the follow here, and followNodes is not called.
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(userFocus.toolWindowId) ?: return
    // Content is looked up only after the window is shown, so the path starts from whatever it
    // then selects.
    toolWindow.show { getContent(userFocus)?.let { followNodes(it.component) } }
  }

  fun createPath(id: String, nodes: List<RdUserFocusNode>): RdToolWindowFocusLocation = RdToolWindowFocusLocation(id, nodes)
}
