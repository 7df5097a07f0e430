/*
 * Converts clipboard contents between AWT Transferables and the ClipboardContent model passed
 * between the two sides of a split IDE. On the way out, text is copied and files come either from
 * remote addresses already on the clipboard or from local files, each turned into a new
 * transmission request tagged with this side as origin. On the way in, only files from the
 * accepted origin are offered alongside the text.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.idea.AppMode
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.SplitIde
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.name

fun Transferable?.wrapClipboardTransferableIntoModel(internal: Boolean): ClipboardContent {
  // Missing or unreadable text becomes an empty string, so the model always carries text.
  val text = extractTransferDataOfType<String>(DataFlavor.stringFlavor) ?: ""

  val files = chooseUploadingCandidates()

  return ClipboardContent(text, files, internal)
}

private fun Transferable?.chooseUploadingCandidates(): List<RemoteFileAddress> {
  val explicitUploadingCandidates = this.extractTransferDataOfType<List<RemoteFileAddress>>(remoteFileListDataFlavor)
  // Remote addresses already on the clipboard take priority and pass through unchanged; local
  // files are converted only when none are present.
  if (!explicitUploadingCandidates.isNullOrEmpty()) return explicitUploadingCandidates

  val localFiles = this.extractTransferDataOfType<List<File>>(DataFlavor.javaFileListFlavor) ?: emptyList()
  return localFiles.map { it.toPath().allowFileTransmissionAndConvertToRemoteAddress() }
}

fun Path.allowFileTransmissionAndConvertToRemoteAddress(): RemoteFileAddress {
  // A random UUID makes every conversion a distinct request, even when the same path is copied
  // twice.
  val request = FileTransmissionRequest(name = name, uuid = UUID.randomUUID())
  registerLocalFileTransmission(request, this)

  val fileOrigin = if (AppMode.isRemoteDevHost()) SplitIde.Host else SplitIde.Client
  return request.toRemoteFileAddress(fileOrigin)
}

fun RemoteFileAddress.toFileTransmissionRequest(): FileTransmissionRequest {
  return FileTransmissionRequest(name, uuid)
}

private fun FileTransmissionRequest.toRemoteFileAddress(fileOrigin: SplitIde) = RemoteFileAddress(name, uuid, fileOrigin)

fun ClipboardContent.extractClipboardTransferableFromModel(acceptableOrigin: SplitIde): Transferable {
  val stringSelection = StringSelection(text)

  val availableRemoteFiles = remoteFiles.filter { it.origin == acceptableOrigin }
  // When no file comes from the accepted origin, only plain text is offered.
  if (availableRemoteFiles.isEmpty()) return stringSelection

  val remoteFileListTransferable = RemoteFileListTransferable(availableRemoteFiles)
  return CompoundTransferable(stringSelection, remoteFileListTransferable)
}

@RequiresEdt
inline fun <reified T : Any> Transferable?.extractTransferDataOfType(flavor: DataFlavor): T? {
  // A null receiver, an unsupported flavor, a transfer error or data of another type all give null
  // instead of an exception.
  if (this == null || !isDataFlavorSupported(flavor)) return null
  try {
    return getTransferData(flavor) as? T
  } catch (_: UnsupportedFlavorException) {
    return null
  } catch (_: IOException) {
    return null
  }
}
