/*
 * Tests moving files between a host session and a guest session. The cases are fetching registered
 * files in both transmission modes, error and cancellation paths, clipboard content that carries
 * files, loading remote files into a project folder and undoing it, and metric level bounds. Each
 * test gets its own connection, created after TestPaths.ensure and terminated after the test. Each
 * file to send is written to a temporary file and registered with
 * allowFileTransmissionAndConvertToRemoteAddress. The resulting address becomes the request that
 * the other side fetches.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.idea.GuestConnection
import com.intellij.idea.Host
import com.intellij.idea.ProjectImpl
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.refactoring.SkipOverwriteChoice
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.SplitIde
import com.jetbrains.rd.ide.model.fileTransmissionModel
import com.jetbrains.rd.platform.codeWithMe.TestPaths
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers.MetricProvider
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FileTransferTest {
  private val connection: GuestConnection

  init {
    TestPaths.ensure()
    connection = Host.connectGuest()
  }

  @AfterEach
  fun disconnect() = connection.lifetime.terminate()

  /**
   * These are getters, so each use looks up the service for the current connection's session.
   */
  private val hostService get() = FileTransmissionService.getInstance(connection.hostSession)
  private val guestService get() = FileTransmissionService.getInstance(connection.guestSession)

  private fun tempFile(bytes: ByteArray): Path = Files.createTempFile("data", ".bin").also { Files.write(it, bytes) }

  /**
   * Caps each fetch at 30 s; past that, withTimeout throws TimeoutCancellationException.
   */
  private fun fetch(service: FileTransmissionService, request: FileTransmissionRequest): File? =
    runBlocking { withTimeout(30_000) { service.fetchFile(request) } }

  @Test
  fun `a registered file is fetched byte for byte each way in both modes`() {
    // Seed 1 gives the same bytes on every run; the size is 3 * 1024 * 1024 + 17 = 3145745 bytes.
    val bytes = Random(1).nextBytes(3 * 1024 * 1024 + 17)
    for (experimental in listOf(false, true)) {
      // Both ends switch mode together before each pair of transfers.
      listOf(connection.hostSession, connection.guestSession).forEach { it.protocol!!.fileTransmissionModel.experimentalMode.set(experimental) }
      for ((from, to) in listOf(hostService to guestService, guestService to hostService)) {
        // A new temp file is registered for each direction so that the receiving side may fetch
        // it.
        val address = tempFile(bytes).allowFileTransmissionAndConvertToRemoteAddress()
        assertArrayEquals(bytes, fetch(to, address.toFileTransmissionRequest())!!.readBytes(), "experimental=$experimental from=$from")
      }
    }
  }

  @Test
  fun `a failing sender fails the receiver with the remote message, unknown or deleted files fetch as null, a disconnect cancels a receive`() {
    val request = FileTransmissionRequest("missing.txt", UUID.randomUUID())
    // The host tries to send a file that does not exist under this request, so the guest's receive
    // for the same request must fail with the host's FileNotFoundException text.
    hostService.sendFileAsync(File("/nonexistent/missing.txt"), request)
    val error = assertThrows<ExecutionException> { guestService.receiveFileAsync(request).get(30, TimeUnit.SECONDS) }
    assertTrue(error.cause!!.message!!.startsWith("File sending error on remote side: java.io.FileNotFoundException"))

    // A request that was never registered, and a registered file deleted before the fetch, must
    // both give null instead of throwing.
    assertNull(fetch(guestService, FileTransmissionRequest("unknown.txt", UUID.randomUUID())))
    val deleted = tempFile(byteArrayOf(1))
    val address = deleted.allowFileTransmissionAndConvertToRemoteAddress()
    Files.delete(deleted)
    assertNull(fetch(guestService, address.toFileTransmissionRequest()))

    val guestProtocol = connection.guestSession.protocol!!
    // The pending receive runs in experimental mode; terminating the connection on the protocol's
    // scheduler must cancel it.
    guestProtocol.fileTransmissionModel.experimentalMode.set(true)
    val unsent = guestService.receiveFileAsync(FileTransmissionRequest("unsent.txt", UUID.randomUUID()))
    guestProtocol.scheduler.queue { connection.lifetime.terminate() }
    assertThrows<CancellationException> { unsent.get(30, TimeUnit.SECONDS) }
  }

  @Test
  fun `clipboard files of the accepted origin survive and text alone stays a plain string`() {
    val files = listOf(tempFile(byteArrayOf(1)).toFile())
    val content = object : Transferable {
      override fun getTransferDataFlavors() = arrayOf(DataFlavor.stringFlavor, DataFlavor.javaFileListFlavor)
      override fun isDataFlavorSupported(flavor: DataFlavor) = flavor in transferDataFlavors
      override fun getTransferData(flavor: DataFlavor): Any = if (flavor == DataFlavor.stringFlavor) "text" else files
    }.wrapClipboardTransferableIntoModel(false)
    assertEquals(SplitIde.Client, content.remoteFiles.single().origin)

    // Extracting for the same origin keeps both the remote file list and the text.
    val accepted = content.extractClipboardTransferableFromModel(SplitIde.Client)
    assertEquals(content.remoteFiles, accepted.extractTransferDataOfType<List<*>>(remoteFileListDataFlavor))
    assertEquals("text", accepted.getTransferData(DataFlavor.stringFlavor))
    // Extracting for the other origin drops the remote file flavor but keeps the string flavor.
    val dropped = content.extractClipboardTransferableFromModel(SplitIde.Host)
    assertEquals(listOf(DataFlavor.stringFlavor), dropped.transferDataFlavors.filter { it == remoteFileListDataFlavor || it == DataFlavor.stringFlavor })
    assertEquals(null, dropped.extractTransferDataOfType<List<*>>(remoteFileListDataFlavor))
    // The dots and slashes are removed, so ../a/b becomes ab.
    assertEquals("ab", sanitiseRemoteFileNameSegment("../a/b"))
  }

  @Test
  fun `remote files load into the project folder, an existing one by the answer, and undo removes them`() {
    val folder = Files.createTempDirectory("project")
    val project = ProjectImpl(folder, Host.application)
    folder.resolve("kept.txt").writeText("old")
    folder.resolve("replaced.txt").writeText("old")
    // Builds a NewFileData under the given target name, backed by a registered temp file that
    // holds the text.
    fun remote(name: String, text: String) = NewFileData(name, tempFile(text.toByteArray()).allowFileTransmissionAndConvertToRemoteAddress().toFileTransmissionRequest())

    // SKIP answers the clash on kept.txt, so its old text stays; new.txt has no clash.
    SkipOverwriteChoice.setTestAnswer(SkipOverwriteChoice.SKIP)
    val target = VirtualFile(folder)
    runBlocking {
      loadRemoteFilesToTargetDirectory(FilesCopyingMetadata(listOf(remote("new.txt", "new"), remote("kept.txt", "new")), target, true, true),
                                       project, connection.hostSession)
    }
    // OVERWRITE for the second load replaces the old text of replaced.txt.
    SkipOverwriteChoice.setTestAnswer(SkipOverwriteChoice.OVERWRITE)
    runBlocking {
      loadRemoteFilesToTargetDirectory(FilesCopyingMetadata(listOf(remote("replaced.txt", "new")), target, true, false), project, connection.hostSession)
    }
    assertEquals(listOf("new", "old", "new"), listOf("new.txt", "kept.txt", "replaced.txt").map { folder.resolve(it).readText() })
    // Only new.txt ends up open in an editor.
    assertEquals(listOf(target.findChild("new.txt")), FileEditorManager.getInstance(project).openFiles)

    // Two undos, one per load, remove new.txt and replaced.txt, leaving kept.txt as the folder's
    // only file.
    UndoManager.getInstance(project).undo()
    UndoManager.getInstance(project).undo()
    assertEquals(listOf("kept.txt"), folder.toFile().list()!!.toList())
  }

  @Test
  fun `metric levels are exclusive upper bounds`() {
    // With bounds 70 and 90, 69 is NORMAL, 70 is already WARNING and 90 is already DANGER, so each
    // bound is the first value of the next level.
    assertEquals(listOf(MetricsStatus.NORMAL, MetricsStatus.WARNING, MetricsStatus.DANGER),
                 listOf(69, 70, 90).map { MetricProvider.calculateMetricStatus(it, 70, 90) })
    // The metric provider extension point must be registered in the application.
    assertTrue(Host.application.extensionArea.hasExtensionPoint(MetricProvider.EP_NAME.name))
  }
}
