// Stand-in for the platform's window management: a frame per project with its editor area, and the project's tool windows.
package com.intellij.openapi.wm

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.impl.EditorsSplitters
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import java.awt.GridLayout
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JFrame
import javax.swing.JPanel

class ToolWindow(val id: String) {
  val component = InternalDecoratorImpl(id)
  val contentManager = ContentManager(component)

  fun show(runnable: Runnable?) {
    component.isVisible = true
    runnable?.run()
  }
}

@Service(Service.Level.PROJECT)
class ToolWindowManager {
  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.service()
  }

  private val toolWindows = ConcurrentHashMap<String, ToolWindow>()
  /** The strip of tool windows that the project frame shows. */
  val pane = JPanel(GridLayout(0, 1))

  fun registerToolWindow(id: String): ToolWindow = toolWindows.computeIfAbsent(id) { ToolWindow(id).also { pane.add(it.component) } }

  fun getToolWindow(id: String?): ToolWindow? = id?.let { toolWindows[it] }
}

/** A project's frame: its editor area in the middle and its tool windows on the left. */
class IdeFrameImpl(project: Project) : JFrame(project.name) {
  val editorArea = EditorsSplitters()

  init {
    add(editorArea)
    add(ToolWindowManager.getInstance(project).pane, BorderLayout.WEST)
    setSize(640, 400)
  }
}

@Service
class WindowManager {
  companion object {
    @JvmStatic fun getInstance(): WindowManager = service()
  }

  private val frames = ConcurrentHashMap<Project, IdeFrameImpl>()

  fun getFrame(project: Project): IdeFrameImpl? = frames[project]

  /** The project's frame, created on first use and closed with the project. */
  fun allocateFrame(project: Project): IdeFrameImpl = frames.computeIfAbsent(project) {
    IdeFrameImpl(project).also { frame -> Disposer.register(project) { frames.remove(project); frame.dispose() } }
  }
}
