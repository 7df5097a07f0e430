/*
 * Tests how the focus manager turns the focused component into a location, either the editor area
 * or a tool window with a path of handler nodes, and how it finds a component again from such a
 * location. Two test handlers make the path steps: named panels, and optional tabbed panes that
 * lead into the selected tab. The first test needs a display and real focus, while the second only
 * looks components up in registered tool windows.
 */
package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.idea.Host
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.content.Content
import com.jetbrains.codeWithMe.model.RdEditorAreaFocusLocation
import com.jetbrains.codeWithMe.model.RdFocusLocation
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.codeWithMe.model.RdUserFocusNode
import com.jetbrains.rd.platform.codeWithMe.TestPaths
import java.awt.Component
import java.awt.GraphicsEnvironment
import java.nio.file.Files
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test

/**
 * A data class, so expected nodes equal the ones the manager builds when the names match.
 */
data class NamedNode(val name: String) : RdUserFocusNode()

class TabsNode : RdUserFocusNode()

/** A named panel is a step of the path, and the end of the search. */
object NamedHandler : UserFocusHandler<NamedNode, JComponent> {
  /**
   * Unnamed panels are not steps, so wrappers such as the tool window content panel add nothing to
   * the path.
   */
  override fun acceptComponent(component: Component) = component is JPanel && component.name != null
  override fun getNode(component: JComponent, focusOwner: Component) = NamedNode(component.name)
  override fun follow(component: JComponent, node: NamedNode, highlight: Boolean): Component? = null
}

object TabsHandler : UserFocusHandler<TabsNode, JTabbedPane> {
  /**
   * Optional, so a location may keep this step even when no tabbed pane lies on the way to its
   * target.
   */
  override val isOptional = true
  override fun acceptComponent(component: Component) = component is JTabbedPane
  override fun getNode(component: JTabbedPane, focusOwner: Component) = TabsNode()
  /**
   * Leads into the selected tab's component, or gives null when no tab is selected.
   */
  override fun follow(component: JTabbedPane, node: TabsNode, highlight: Boolean): Component? = component.selectedComponent
}

class UserFocusManagerTest {
  companion object {
    init {
      // The handlers are declared in the tests' plugin.xml.
      TestPaths.ensure()
    }
  }

  /**
   * JUnit makes a new instance for each test, so each test opens its own project, which close
   * disposes.
   */
  private val project = Host.openProject(Files.createTempDirectory("focus"))
  private val manager = UserFocusManager.getInstance(project)
  private val target = JPanel().apply { name = "target" }

  @AfterEach
  fun close() = Disposer.dispose(project)

  /**
   * Wraps the component in an unnamed panel and adds it as the content of a newly registered tool
   * window.
   */
  private fun toolWindow(id: String, component: JComponent) =
    ToolWindowManager.getInstance(project).registerToolWindow(id).contentManager.addContent(Content(JPanel().apply { add(component) }))

  private fun focus(component: JComponent, expected: RdFocusLocation) {
    SwingUtilities.invokeAndWait { component.requestFocus() }
    // Focus is not applied at once, so this polls every 20 ms for up to 5 seconds and then
    // asserts, which reports the last value on timeout.
    val deadline = System.currentTimeMillis() + 5000
    while (manager.getCurrentFocus().value != expected && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals(expected, manager.getCurrentFocus().value)
  }

  @Test
  fun `focus in the editor area or a tool window gives its location, found again through a handler, cleared with the project`() {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display")
    val editorField = JTextField(10)
    val toolField = JTextField(10)
    SwingUtilities.invokeAndWait {
      // Built on the event thread: the editor field goes in the frame's editor area, and the tool
      // field goes inside target in a tool window.
      val frame = WindowManager.getInstance().allocateFrame(project)
      frame.editorArea.add(editorField)
      toolWindow("Tool", target.apply { add(toolField) })
      frame.isVisible = true
    }
    focus(editorField, RdEditorAreaFocusLocation())
    // Only target is a named panel on the way to the tool field, so the path is one NamedNode.
    val location = RdToolWindowFocusLocation("Tool", listOf(NamedNode("target")))
    focus(toolField, location)
    // Lookup, disposal and update run in one event-thread task, so no other event comes between
    // them.
    SwingUtilities.invokeAndWait {
      assertSame(target, manager.findComponent(location))
      Disposer.dispose(project)
      manager.updateCurrentFocus()
    }
    // After disposal the manager is expected to report no focus.
    assertNull(manager.getCurrentFocus().value)
  }

  @Test
  fun `an absent optional node is skipped, an absent required one ends the search`() {
    // This test does not require a display, since it only looks components up and never moves
    // focus.
    toolWindow("Tool", target)
    toolWindow("Empty", JPanel())
    // No tabbed pane is present, so the optional TabsNode is skipped and the search still reaches
    // target.
    assertSame(target, manager.findComponent(RdToolWindowFocusLocation("Tool", listOf(TabsNode(), NamedNode("target")))))
    // The Empty window has no named panel, so the required NamedNode is missing and the result is
    // null.
    assertNull(manager.findComponent(RdToolWindowFocusLocation("Empty", listOf(NamedNode("target")))))
  }
}
