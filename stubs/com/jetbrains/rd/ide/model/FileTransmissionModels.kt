// Stand-in for the generated protocol models of file transmission and the clipboard.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdCall
import com.jetbrains.rd.framework.base.RdMap
import com.jetbrains.rd.framework.base.RdOptionalProperty
import com.jetbrains.rd.framework.base.RdSignal
import java.util.UUID

data class FileTransmissionRequest(val name: String, val uuid: UUID)

/**
 * As a plain class, a chunk equals only itself, unlike rd's generated models, whose equals
 * compares the fields and compares arrays by content.
 */
class FileTransmissionChunk(val bytes: ByteArray, val eof: Boolean, val error: String?)

class FileTransmissionSession : RdBindableBase() {
  val chunk = child("chunk", RdSignal<FileTransmissionChunk>())
  val ack = child("ack", RdSignal<Unit>())
  val ackLength = child("ackLength", RdOptionalProperty<Long>())
}

class FileTransmissionModel : RdBindableBase() {
  val sessions = child("sessions", RdMap<FileTransmissionRequest, FileTransmissionSession>())
  val fetchFile = child("fetchFile", RdCall<FileTransmissionRequest, FileTransmissionRequest?>())
  val experimentalMode = child("experimentalMode", RdOptionalProperty<Boolean>())
  val chunkSizeKB = child("chunkSizeKB", RdOptionalProperty<Int>())
  val packetSizeKB = child("packetSizeKB", RdOptionalProperty<Int>())
  val ackSizeKB = child("ackSizeKB", RdOptionalProperty<Int>())
}

val IProtocol.fileTransmissionModel: FileTransmissionModel
  get() = getOrCreateExtension(FileTransmissionModel::class.java) { FileTransmissionModel() }

enum class SplitIde { Host, Client }

data class RemoteFileAddress(val name: String, val uuid: UUID, val origin: SplitIde)

data class ClipboardContent(val text: String, val remoteFiles: List<RemoteFileAddress>, val internal: Boolean)

/** Names the requestor of file moves that a download makes. */
class RemoteFileDownloadModel
