// Stand-in for the platform's undo manager: keeps the performed actions; undo and redo run them.
package com.intellij.openapi.command.undo

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

interface UndoableAction {
  fun undo()
  fun redo()
}

@Service(Service.Level.PROJECT)
class UndoManager {
  companion object {
    @JvmStatic fun getInstance(project: Project): UndoManager = project.service()
  }

  private val undoStack = ArrayDeque<UndoableAction>()
  private val redoStack = ArrayDeque<UndoableAction>()

  @Synchronized fun undoableActionPerformed(action: UndoableAction) {
    undoStack.addLast(action)
    redoStack.clear()
  }

  /**
   * Unlike the platform's undo(FileEditor), there is no editor scope: this pops the project's last
   * action and throws when there is none.
   */
  @Synchronized fun undo() = undoStack.removeLast().also { it.undo(); redoStack.addLast(it) }

  @Synchronized fun redo() = redoStack.removeLast().also { it.redo(); undoStack.addLast(it) }
}
