/*
 * Downloads a batch of remote files into a target directory under a cancellable background
 * progress, then records the whole batch as one undoable command. It also serves the local side of
 * transfers: a path registered for a request is looked up and checked before it is sent. Each file
 * goes through RemoteFileLoader, which can use the overwrite check, the move-into-place helper and
 * the name sanitiser below.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.idea.AppMode
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.mapWithProgress
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiManager
import com.intellij.refactoring.SkipOverwriteChoice
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RemoteFileDownloadModel
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.TestOnly
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

private val LOG = logger<LocalFileTransmissions>()

suspend fun loadRemoteFilesToTargetDirectory(metadata: FilesCopyingMetadata, project: Project, appSession: ClientAppSession) {
  // Files are downloaded before the write command starts, so only the undo registration runs
  // inside it.
  val downloadedFiles = doLoadRemoteFilesToTargetDirectoryUnderProgress(metadata, project, appSession)
  writeCommandAction(project, PlatformSplitBundle.message("remote.files.loading.command.title")) {
    UndoManager.getInstance(project).undoableActionPerformed(
      RemoteFilesLoadingUndoableAction(metadata, project, appSession, downloadedFiles)
    )
  }
}

suspend fun doLoadRemoteFilesToTargetDirectoryUnderProgress(
  metadata: FilesCopyingMetadata,
  project: Project,
  appSession: ClientAppSession,
): List<VirtualFile> {
  return withBackgroundProgress(
    project,
    PlatformSplitBundle.message(
      "remote.files.loading.title",
      metadata.filesData.size,
      mapSplitIdeIdToMessageBundleId()
    ),
    TaskCancellation.cancellable()
  ) {
    // The transmission service is looked up on the EDT once, and the same instance is shared by
    // every file's loader.
    val fileTransmissionService = withContext(
      Dispatchers.EDT,
      FileTransmissionServiceLookup(appSession)
    )
    // Can be null if the directory has no PSI counterpart, and then copies are allowed without
    // asking the user.
    val psiTargetDirectory = readAction {
      PsiManager.getInstance(project).findDirectory(metadata.effectiveTargetDirectory)
    }
    // A loader returns null for a skipped or failed file, and these are dropped, so the undo
    // action only sees files that arrived.
    metadata
      .filesData
      .mapWithProgress(
        RemoteFileLoader(fileTransmissionService, metadata, psiTargetDirectory, project)
      )
      .filterNotNull()
  }
}

fun registerLocalFileTransmission(request: FileTransmissionRequest, path: Path) {
  LocalFileTransmissions.getInstance().register(request, path)
}

/**
 * Only paths registered earlier for this request are returned. A request nobody registered, or one
 * whose file has since been deleted, gets null and a warning.
 */
fun findPathToSend(request: FileTransmissionRequest): Path? {
  val pathToSend = LocalFileTransmissions.getInstance().find(request)
  if (pathToSend == null) {
    LOG.warn("Rejecting unsolicited request to fetch local file ${request.name} ${request.uuid}")
    return null
  }
  if (!Files.exists(pathToSend)) {
    LOG.warn("File for request ${request.name} ${request.uuid} does not exist. Abort transfer")
    return null
  }
  return pathToSend
}

@TestOnly
fun findPathToSendForTests(request: FileTransmissionRequest): Path? {
  return findPathToSend(request)
}

@TestOnly
fun clearLocalFileTransmissionsForTests() {
  LocalFileTransmissions.getInstance().clear()
}

internal fun tryMoveFileToTargetDirectory(
  tempVirtualFile: VirtualFile,
  targetDirectory: VirtualFile,
  targetFileName: String,
): VirtualFile? {
  try {
    // The move comes first, then any existing child with the target name is deleted, then the
    // rename. For example, a temp file moved next to "x.txt" causes "x.txt" to be removed before
    // the temp file takes that name. Any IOException yields null.
    tempVirtualFile.move(RemoteFileDownloadModel::class.java, targetDirectory)
    targetDirectory.findChild(targetFileName)?.delete(RemoteFileDownloadModel::class.java)
    tempVirtualFile.rename(RemoteFileDownloadModel::class.java, targetFileName)
    return tempVirtualFile
  }
  catch (exception: IOException) {
    fileLogger().warn("Failed to move file ${tempVirtualFile.path} to ${targetDirectory.path} with name ${targetFileName}", exception)
    return null
  }
}

internal suspend fun isAllowedToPerformCopy(
  metadata: FilesCopyingMetadata,
  psiTargetDirectory: PsiDirectory?,
  remoteFilePath: NewFileData,
): Boolean {
  // Returns true without prompting when there is no PSI directory or no clashing file. Otherwise
  // it asks on the EDT, and any answer except SKIP allows the copy.
  if (psiTargetDirectory == null)
    return true
  if (!doesTargetFileExist(metadata, remoteFilePath))
    return true

  val overwriteChoice = withContext(Dispatchers.EDT) {
    SkipOverwriteChoice.askUser(
      psiTargetDirectory,
      remoteFilePath.localName,
      PlatformSplitBundle.message("remote.files.loading.overwrite.title"),
      false
    )
  }
  return overwriteChoice != SkipOverwriteChoice.SKIP
}

private suspend fun doesTargetFileExist(metadata: FilesCopyingMetadata, remoteFilePath: NewFileData): Boolean {
  // When overwriting is not suggested, a clash is reported as absent, so the user is never asked.
  if (!metadata.suggestOverwritingFiles) {
    return false
  }
  return readAction {
    metadata.effectiveTargetDirectory.findChild(remoteFilePath.localName)
  } != null
}

private fun mapSplitIdeIdToMessageBundleId(): Int {
  // Returns 0 on a remote development host and 1 otherwise, and is passed as an argument to the
  // progress title message.
  return if (AppMode.isRemoteDevHost()) {
    0
  } else 1
}

fun sanitiseRemoteFileNameSegment(segment: String): String {
  // Slashes are removed before "..". For example, "./." first becomes "..", which is then removed
  // to give "".
  return segment
    .replace("/", "")
    .replace("\\", "")
    .replace("..", "")
}
