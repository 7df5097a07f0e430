/*
 * Undo and redo share loadedFiles: redo replaces it from a coroutine launched in the project
 * service's scope, and the field is volatile so that a later undo reads the list the last reload
 * stored.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Undo removes the loaded files; redo loads them from the other side again.
 */
internal class RemoteFilesLoadingUndoableAction(
  private val metadata: FilesCopyingMetadata,
  private val project: Project,
  private val appSession: ClientAppSession,
  @Volatile private var loadedFiles: List<VirtualFile>,
) : UndoableAction {
  override fun undo() {
    // Deleted or otherwise invalid files are skipped, and the action itself is passed as the
    // requestor of each delete.
    loadedFiles.filter { it.isValid }.forEach { it.delete(this) }
  }

  override fun redo() {
    // Redo returns at once; until the launched load finishes, loadedFiles still holds the previous
    // list.
    project.service<RemoteFilesLoadingScope>().scope.launch {
      loadedFiles = doLoadRemoteFilesToTargetDirectoryUnderProgress(metadata, project, appSession)
    }
  }
}

@Service(Service.Level.PROJECT)
internal class RemoteFilesLoadingScope(val scope: CoroutineScope)
