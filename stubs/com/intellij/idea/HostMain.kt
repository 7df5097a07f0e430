// The start: does the IDE's part for this plug-in, booting the host stand-in, opening the given project folder and
// connecting guests.
package com.intellij.idea

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.content.Content
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import java.awt.Window
import java.io.File
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
  val folder = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
  val project = Host.openProject(folder)
  val guests = List(Integer.getInteger("host.guests", 1)) { Host.connectGuest() }
  if (System.getProperty("host.frame") != null) SwingUtilities.invokeAndWait { showProjectFrame(project) }
  System.getProperty("host.action")?.let { id ->
    SwingUtilities.invokeAndWait { ActionManager.getInstance().getAction(id)!!.actionPerformed(AnActionEvent(project)) }
  }
  runBlocking { project.startupJob.join() }
  // Windows the run opened keep it going until they are closed.
  while (Window.getWindows().any { it.isShowing }) Thread.sleep(200)
  guests.forEach { it.lifetime.terminate() }
  exitProcess(0)
}

/** The project's frame with an editor and a tool window listing the folder; each focus location is printed. */
private fun showProjectFrame(project: ProjectImpl) {
  val frame = WindowManager.getInstance().allocateFrame(project)
  val editors = EditorFactory.getInstance()
  frame.editorArea.add(editors.createEditor(editors.createDocument("")).component)
  val files = JBScrollPane(JBList(File(project.basePath).list().orEmpty().sorted()))
  ToolWindowManager.getInstance(project).registerToolWindow("Project").contentManager.addContent(Content(files))
  UserFocusManager.getInstance(project).getCurrentFocus().advise(project.createLifetime()) { println("Focus: $it") }
  frame.isVisible = true
}
