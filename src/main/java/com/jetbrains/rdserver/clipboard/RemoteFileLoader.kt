package com.jetbrains.rdserver.clipboard

import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.isTooLarge
import com.intellij.psi.PsiDirectory
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService

/**
 * Fetches a single remote file through the file transmission service, moves it
 * into the effective target directory of [metadata] and optionally opens it in
 * an editor, if that is not a too large file.
 */
internal class RemoteFileLoader(
  private val fileTransmissionService: FileTransmissionService,
  private val metadata: FilesCopyingMetadata,
  private val psiTargetDirectory: PsiDirectory?,
  private val project: Project,
) : suspend (NewFileData) -> VirtualFile? {
  /**
   * Returns the moved [VirtualFile] for [remoteFile], or `null` if the file could not
   * be fetched, was not found locally, the copy is not allowed or the move failed.
   */
  override suspend fun invoke(remoteFile: NewFileData): VirtualFile? {
    // A failed fetch ends the load with null; nothing is moved or opened.
    val loadedTempFile = fileTransmissionService.fetchFile(remoteFile.request) ?: return null
    // The fetch happens before the copy check, so a refused copy still transfers the remote file;
    // the refresh flag makes the new temp file visible to the VFS.
    val tempVirtualFile = VfsUtil.findFileByIoFile(loadedTempFile, true) ?: return null
    // A refusal returns null before any write action, leaving the fetched temp file in place.
    if (!isAllowedToPerformCopy(metadata, psiTargetDirectory, remoteFile)) return null
    // Move and open the file under a write action on the EDT.
    return edtWriteAction {
      // A null result means the move failed, and that null is what the caller receives.
      val targetFile = tryMoveFileToTargetDirectory(
        tempVirtualFile = tempVirtualFile,
        targetDirectory = metadata.effectiveTargetDirectory,
        targetFileName = remoteFile.localName
      )
      // Opening needs a non-null moved file, the metadata opt-in, and a size under the large-file
      // limit; otherwise the file is moved but not opened.
      if (metadata.openFilesInEditor && targetFile != null && !targetFile.isTooLarge()) {
        // Passing true requests focus for the opened editor.
        OpenFileDescriptor(project, targetFile).navigate(true)
      }
      return@edtWriteAction targetFile
    }
  }
}
