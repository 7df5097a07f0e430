/*
 * Runs the demo window action by its id and checks the dialogs it opens: a titled local dialog
 * with four tabs, and an untitled one once a guest is connected. New dialogs are found by
 * comparing the window list before and after the call on the event thread.
 */
package com.jetbrains.rd.platform.codeWithMe.demo

import com.intellij.idea.Host
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rd.platform.codeWithMe.TestPaths
import java.awt.GraphicsEnvironment
import java.awt.Window
import javax.swing.JDialog
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test

class ShowDemoLuxWindowActionTest {
  /** Invokes the action by its id and returns the dialogs it opened, closing them. */
  private fun showDialogs(): List<JDialog> {
    val before = Window.getWindows().toSet()
    var opened = emptyList<JDialog>()
    SwingUtilities.invokeAndWait {
      ActionManager.getInstance().getAction("ShowDemoLuxWindow")!!.actionPerformed(AnActionEvent(null))
      // Only windows that are both new and showing count, so windows left open elsewhere are
      // ignored.
      opened = Window.getWindows().filter { it !in before && it.isShowing }.filterIsInstance<JDialog>()
      // Disposed at once so that later calls and other tests do not see them.
      opened.forEach { it.dispose() }
    }
    return opened
  }

  @Test
  fun `shows its dialog locally, or once for each guest without a title`() {
    // Swing cannot show dialogs in a headless environment, so the test is skipped there.
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display")
    TestPaths.ensure()
    val local = showDialogs().single()
    assertEquals("Local", local.title)
    val tabs = local.contentPane.getComponent(0) as JTabbedPane
    assertEquals(listOf("Simple stuff", "List in scroll", "Editor", "CJK"), (0 until tabs.tabCount).map { tabs.getTitleAt(it) })

    val guest = Host.connectGuest()
    try {
      assertEquals("", showDialogs().single().title)
    }
    finally {
      // Ends the guest's lifetime even when the assert fails.
      guest.lifetime.terminate()
    }
  }
}
