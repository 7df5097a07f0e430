// Stand-in for the platform's editor manager: records the files opened in editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class FileEditorManager {
  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.service()
  }

  val openFiles: MutableList<VirtualFile> = CopyOnWriteArrayList()

  /**
   * Only records the file, ignoring focusEditor; the platform also opens and returns editors.
   */
  fun openFile(file: VirtualFile, focusEditor: Boolean) {
    if (file !in openFiles) openFiles.add(file)
  }
}

class OpenFileDescriptor(private val project: Project, val file: VirtualFile) {
  fun navigate(requestFocus: Boolean) = FileEditorManager.getInstance(project).openFile(file, requestFocus)
}
