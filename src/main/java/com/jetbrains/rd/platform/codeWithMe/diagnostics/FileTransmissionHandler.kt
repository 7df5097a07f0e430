/*
 * Moves files between the two sides of an Rd connection. A request is either given a file to send
 * or a future to receive into, and is kept in a pending map. The receiving side then puts a
 * session for that request into `transmissionModel.sessions`. Both sides watch that map: whichever
 * side holds the request in a pending map claims the session and runs the matching send or receive
 * handler. Classic mode sends one chunk per ack, while experimental mode lets the sender run ahead
 * until a byte window is used up. Removing the session ends its lifetime, which closes streams and
 * cancels any future that is still unfinished.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.remoteDev.util.onTerminationOrNowSafe
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.ide.model.FileTransmissionChunk
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.FileTransmissionSession
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.util.catch
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rd.util.threading.asRdScheduler
import com.jetbrains.rdserver.clipboard.sanitiseRemoteFileNameSegment
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.future.await

private val LOG = Logger.getInstance(FileTransmissionHandler::class.java)

/**
 * File transmission implementation via Rd protocol.
 */
class FileTransmissionHandler(private val lifetime: Lifetime,
                              private val transmissionModel: FileTransmissionModel
) : FileTransmission {

    // Receive futures waiting for their session; an entry is removed as soon as the session is
    // claimed.
    private val filesToReceive = ConcurrentHashMap<FileTransmissionRequest, CompletableFuture<File>>()
    // Files waiting for the other side to open a session, each paired with the future that reports
    // the outcome of sending it.
    private val filesToSend =
        ConcurrentHashMap<FileTransmissionRequest, Pair<File, CompletableFuture<Unit>>>()

    // Executor with at most one thread, which exits after a minute idle, wrapped as a sequential
    // Rd scheduler so experimental reads and writes run one at a time in order. Only the
    // experimental handlers touch it, so it is created lazily.
    private val ioScheduler by lazy {
        val scheduler = ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES, LinkedBlockingQueue())
        scheduler.asRdScheduler(ExecutionOrder.Sequential)
    }

    init {
        // Runs for every session added to the map, including one this side adds itself in
        // `receiveFileAsync`. `sessionLt` ends when that entry is removed or `lifetime` ends.
        transmissionModel.sessions.view(lifetime) { sessionLt, request, session ->
            val onFileReceived = filesToReceive.remove(request)
            if (onFileReceived != null) {
                // The mode is read once per session, so changing it later does not affect a
                // transfer already under way.
                if (isExperimentalMode)
                    handleReceiveExperimental(sessionLt, session, request, onFileReceived)
                else
                    handleReceive(sessionLt, session, request, onFileReceived)
                return@view
            }

            val sendData = filesToSend.remove(request)
            if (sendData != null) {
                val (fileToSend, onFileSent) = sendData
                if (isExperimentalMode)
                    handleSendExperimental(sessionLt, session, fileToSend, onFileSent)
                else
                    handleSend(sessionLt, session, request, fileToSend, onFileSent)
                return@view
            }

            // The session matches neither pending map, for example because the request was already
            // claimed or was cleaned up.
            LOG.error("Received unexpected FileTransmissionRequest: fileName=${request.name} uuid=${request.uuid}")
        }
    }

    // An unset value counts as classic mode.
    private val isExperimentalMode: Boolean
        get() = transmissionModel.experimentalMode.valueOrNull == true
    // The size is in KB, clamped to 1..1024 and then converted to bytes. An unset value gives 512
    // * 1024 = 524288; 0 becomes 1024; 4096 becomes 1048576.
    private val chunkSize: Int
        get() = min(max(transmissionModel.chunkSizeKB.valueOrNull ?: 512, 1), 1024) * 1024
    // Experimental packet size: the default of 16 KB gives 16384 bytes, within the same 1..1024 KB
    // clamp.
    private val packetSize: Int
        get() = min(max(transmissionModel.packetSizeKB.valueOrNull ?: 16, 1), 1024) * 1024
    // Size of the unacknowledged window, clamped to 128..16384 KB. The default of 1024 KB gives
    // 1048576 bytes; the `1024L` factor makes the product a Long.
    private val ackSize: Long
        get() = min(max(transmissionModel.ackSizeKB.valueOrNull ?: 1024, 128), 16384) * 1024L

    // Classic sending: one chunk goes out at once, and each further chunk waits for an ack from
    // the receiver.
    private fun handleSend(
        sessionLt: Lifetime,
        session: FileTransmissionSession,
        request: FileTransmissionRequest,
        fileToSend: File,
        onFileSent: CompletableFuture<Unit>
    ) {
        // The stream is closed when the session ends. If opening fails, an error chunk with eof
        // set tells the receiver to stop; there is nothing to close yet, so the close action does
        // nothing.
        val stream =
            catchAndTerminateSession(session, onFileSent, { FileInputStream(fileToSend).also { sessionLt.onTermination(it) } }, { })
                ?: return

        // One buffer is reused for every read; `sendNext` copies out the bytes it read, so each
        // chunk owns its data.
        val buffer = ByteArray(chunkSize)
        // Acks are only listened for if the first read did not already reach end of file or fail.
        if (sendNext(stream, buffer, session, onFileSent)) {
            session.ack.advise(sessionLt) { sendNext(stream, buffer, session, onFileSent) }
        }

        sessionLt.onTermination {
            LOG.debug("Terminating sending file $request from $fileToSend")
        }
    }

    // Classic receiving: each chunk is written to a temp file, and every chunk that does not end
    // the stream is answered with an ack.
    private fun handleReceive(
        sessionLt: Lifetime,
        session: FileTransmissionSession,
        request: FileTransmissionRequest,
        onFileReceived: CompletableFuture<File>
    ) {
        // The remote name is only used as the temp-file prefix, after sanitising.
        val sanitisedFileName = sanitiseFileName(request.name)
        val tempFile = FileUtil.createTempFile(sanitisedFileName, ".tmp", true)
        val stream =
            FileOutputStream(tempFile)

        // Chunks are handled on the protocol's background scheduler, so disk writes stay off the
        // protocol thread.
        session.chunk.adviseOn(sessionLt, session.protocolOrThrow.scheduler.asRdDispatcher.backgroundScheduler) { chunk ->
            stream.write(chunk.bytes)
            // Bytes are written before this check, so a final chunk that carries data still lands
            // in the file.
            if (chunk.eof) {
                val errorString = chunk.error
                LOG.debug("Received EOF signal, errorString=$errorString")
                if (errorString != null) {
                    CompletableFuture.runAsync {
                        catch { tempFile.delete() } // IO
                    }
                    onFileReceived.completeExceptionally(IllegalStateException("File sending error on remote side: $errorString"))
                } else {
                    onFileReceived.complete(tempFile)
                }
                // Removing the session ends `sessionLt`, which runs the termination handler below
                // and closes the stream.
                transmissionModel.protocolOrThrow.scheduler.invokeOrQueue { transmissionModel.sessions.remove(request) }
            } else {
                // The ack asks the sender for the next chunk; without it, classic sending stops.
                session.ack.fire(Unit)
            }
        }

        // Runs at once if the session has already ended. Completing a future that is already done
        // has no effect, so only an unfinished transfer ends up cancelled.
        sessionLt.onTerminationOrNowSafe {
            LOG.debug("Terminating receiving file $request")
            catch {
                stream.close()
            }
            onFileReceived.completeExceptionally(CancellationException())
        }
    }

    // Only registers the file. Sending starts when the other side adds a session with an equal
    // request, which the sessions view then picks up.
    override fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> {
        LOG.info("Sending file '${request.name} ${request.uuid}' from $file via Rd protocol")
        val future = CompletableFuture<Unit>()
        future.handleAsync { success, exception ->
            if (exception != null) {
                LOG.warn("File sending of '${request.name} ${request.uuid}' completed with an error: ${exception.message}", exception)
            } else {
                LOG.info("Successfully sent file '${request.name} ${request.uuid}' to the other side")
            }
        }
        filesToSend.put(request, file to future)
        return future
    }

    // The returned future completes with the temp file, or fails if the remote side reports an
    // error or the session ends first.
    override fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File> {
        LOG.info("Receiving file '${request.name}' via Rd protocol")
        val future = CompletableFuture<File>()
        future.handleAsync { success, exception ->
            if (exception != null) {
                LOG.warn("File receiving of '${request.name} ${request.uuid}' completed with an error: ${exception.message}", exception)
            } else {
                LOG.info("Successfully received file '${request.name} ${request.uuid}'")
            }
        }

        // Throws if the model is not bound to a protocol.
        val protocol = transmissionModel.protocolOrThrow

        // 1. Put file to receive
        // 2. Send request to the other side, with set up file transmission session
        protocol.scheduler.invokeOrQueue {
            // The future must be registered before the put, because the view fires for this side's
            // own put and must find the entry.
            filesToReceive.put(request, future)
            transmissionModel.sessions.put(request, FileTransmissionSession())
        }

        return future
    }

    // Any CancellationException lands here: one raised by cancelling the awaiting coroutine, or
    // one the receive handler sets when the session ends early. Both leave a session or pending
    // entry to clean up, and the method returns null.
    suspend fun receiveFileAsyncCancellable(request: FileTransmissionRequest): File? {
        return try {
            receiveFileAsync(request).await()
        } catch (e: CancellationException) {
            cleanUpTransmissionMetadata(request)
            return null
        }
    }

    override suspend fun fetchFile(request: FileTransmissionRequest): File? {
        // The other side prepares the file and answers with the request to download it by. Null
        // means it could not prepare it.
        val requestToDownloadAlreadyPreparedFile = transmissionModel.fetchFile.startSuspending(lifetime, request)

        if (requestToDownloadAlreadyPreparedFile == null) {
            LOG.warn("Unable to prepare file `${request.name} ${request.uuid}` for transmission")
            return null
        }

        // `runCatching` also catches cancellation of the awaiting coroutine, so every failure ends
        // up as a null result below.
        val result = runCatching {
            receiveFileAsync(requestToDownloadAlreadyPreparedFile).await()
        }

        result.exceptionOrNull()?.let { e ->
            LOG.debug("Failed to fetch file '${request.name} ${request.uuid}'", e)
            cleanUpTransmissionMetadata(requestToDownloadAlreadyPreparedFile)
        }

        result.onSuccess { file ->
            LOG.debug("Successfully fetched file '${request.name} ${request.uuid}' to $file")
            cleanUpTransmissionMetadata(requestToDownloadAlreadyPreparedFile)
        }
        return result.getOrNull()
    }

    // Removing the session goes through the protocol scheduler, which owns the map. The pending
    // entry sits in a concurrent map, so it is removed directly.
    private fun cleanUpTransmissionMetadata(request: FileTransmissionRequest) {
        transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
            transmissionModel.sessions.remove(request)
        }
        filesToReceive.remove(request)
    }

    // Experimental sending: packets are read on `ioScheduler`, and after each one the next step is
    // decided on the Swing thread. Sending pauses while more than `ackSize` bytes are
    // unacknowledged and resumes when `ackLength` moves.
    private fun handleSendExperimental(
        sessionLt: Lifetime,
        session: FileTransmissionSession, fileToSend: File, onFileSent: CompletableFuture<Unit>
    ) {
        val stream = catchIOAndTerminateSession(session, onFileSent) {
            FileInputStream(fileToSend)
        } ?: return
        sessionLt.onTermination(stream)
        val buffer = ByteArray(packetSize)
        var sentLength = 0L
        var ackPending = false

        // Returns false at end of file or on an IOException. The end marker is an empty chunk with
        // eof false, because the experimental receiver detects the end by empty bytes.
        fun sendPacket(): Boolean {
            return catchIOAndTerminateSession(session, onFileSent) {
                val bytes = stream.read(buffer)
                if (bytes < 0) {
                    session.chunk.fire(FileTransmissionChunk(byteArrayOf(), false, null))
                    onFileSent.complete(Unit)
                    false
                } else {
                    // `packetSize` is at least 1024, so `read` returns at least one byte here, and
                    // a data packet is never mistaken for the empty end marker.
                    session.chunk.fire(FileTransmissionChunk(buffer.copyOf(bytes), false, null))
                    sentLength += bytes
                    true
                }
            } ?: false
        }

        fun sendPacketIfPossible() {
            // With the default window of 1048576: if 1100000 bytes have been sent and `ackLength`
            // is 0, the difference is above the window, so the sender waits. Once the receiver
            // acks 524288, the gap is 575712 and sending resumes.
            ackPending = sentLength - session.ackLength.valueOrDefault(0) > ackSize
            if (!ackPending) {
                ioScheduler.queue {
                    if (sendPacket()) {
                        // Each packet schedules the next check, so the window is tested again
                        // before every read.
                        SwingUtilities.invokeLater { sendPacketIfPossible() }
                    } else {
                        catch { stream.close() }
                    }
                }
            }
        }

        // Only resumes a stalled sender. While the chain is still running, it already re-checks
        // the window, and starting here as well would run two read chains at once.
        session.ackLength.advise(sessionLt) {
            if (ackPending) {
                sendPacketIfPossible()
            }
        }

        sendPacketIfPossible()
    }

    // Experimental receiving: packets are written in order on `ioScheduler`. The receiver raises
    // `ackLength` to let the sender continue, and an empty packet marks the end, with an error if
    // `error` is set.
    private fun handleReceiveExperimental(
        sessionLt: Lifetime,
        session: FileTransmissionSession, request: FileTransmissionRequest, onFileReceived: CompletableFuture<File>
    ) {
        // If the temp file cannot be created, the future fails and the session is removed.
        val file = catchIOAndReportFailure(onFileReceived, request) {
            FileUtil.createTempFile(sanitiseFileName(request.name), ".tmp", true)
        } ?: return
        val stream = catchIOAndReportFailure(onFileReceived, request) { FileOutputStream(file) } ?: return
        var bytesWritten = 0L
        session.chunk.adviseOn(sessionLt, ioScheduler) { chunk ->
            val bytes = chunk.bytes
            if (bytes.isEmpty()) {
                // If closing fails, the future fails with that IOException instead of completing
                // with a file that may be incomplete.
                catchIOAndReportFailure(onFileReceived, request) { stream.close() } ?: return@adviseOn
                terminateSession(request)
                val errorString = chunk.error
                if (errorString == null) {
                    onFileReceived.complete(file)
                } else {
                    catch { file.delete() }
                    onFileReceived.completeExceptionally(IllegalStateException("File sending error on remote side: $errorString"))
                }
            } else {
                catchIOAndReportFailure(onFileReceived, request) { stream.write(bytes) } ?: return@adviseOn
                bytesWritten += bytes.size
                // Acks once at least half the window is unacknowledged. With the default 1048576,
                // that is after 32 packets of 16384 bytes, or 524288 bytes.
                if (bytesWritten - session.ackLength.valueOrDefault(0) >= ackSize / 2) {
                    session.ackLength.set(bytesWritten)
                }
            }
        }

        // If the session ends before the empty chunk the future is cancelled. This runs on ioScheduler
        // after the chunk being written, so a finished transfer keeps its result.
        sessionLt.onTerminationOrNowSafe {
            ioScheduler.queue {
                catch { stream.close() }
                onFileReceived.completeExceptionally(CancellationException())
            }
        }
    }

    // `queue` defers the removal onto the protocol scheduler rather than running it inside the
    // current chunk handler. The removal ends the session lifetime and runs its termination
    // handlers.
    private fun terminateSession(request: FileTransmissionRequest) {
        transmissionModel.protocolOrThrow.scheduler.queue {
            transmissionModel.sessions.remove(request)
        }
    }

    // The name and extension are split at the last dot, sanitised separately and joined with a
    // dot. For example, "report.tar.gz" is split into "report.tar" and "gz" before each is
    // sanitised.
    private fun sanitiseFileName(receivedFileName: String): String {
        val nameWithoutExtension = FileUtilRt.getNameWithoutExtension(receivedFileName)
        val extension = FileUtilRt.getExtension(receivedFileName)

        val sanitisedName = sanitiseRemoteFileNameSegment(nameWithoutExtension)
        val sanitisedExtension = sanitiseRemoteFileNameSegment(extension)

        return "${sanitisedName}.${sanitisedExtension}"
    }

    // Catches every Throwable. It runs `closeStream`, then sends an empty chunk with eof set and a
    // message of the form `class: message`, which ends a classic receiver with an error, and
    // finally fails the send future.
    private inline fun <R> catchAndTerminateSession(
        session: FileTransmissionSession,
        onFileSent: CompletableFuture<Unit>,
        block: () -> R,
        closeStream: () -> Unit
    ): R? {
        return try {
            block()
        } catch (t: Throwable) {
            closeStream()
            session.chunk.fire(FileTransmissionChunk(byteArrayOf(), true, "${t.javaClass.name}: ${t.message}"))
            onFileSent.completeExceptionally(t)
            null
        }
    }

    // Returns true while more data may follow, which tells `handleSend` to keep waiting for acks.
    private fun sendNext(
        stream: FileInputStream,
        buffer: ByteArray,
        session: FileTransmissionSession,
        onFileSent: CompletableFuture<Unit>
    ): Boolean {
        // Every exception is caught and sent to the other side in the chunk's "error" field;
        // the receiving side turns it into an exception of its own, without the original stacktrace
        return catchAndTerminateSession(session, onFileSent, {
            val bytesRead = stream.read(buffer)
            if (bytesRead < 0) {
                // End of file is signalled by an empty chunk with eof set and no error.
                session.chunk.fire(FileTransmissionChunk(byteArrayOf(), true, null))
                catch { stream.close() }
                onFileSent.complete(Unit)
                false
            } else {
                session.chunk.fire(FileTransmissionChunk(buffer.copyOf(bytesRead), false, null))
                true
            }
        }, {
            catch { stream.close() }
        }) ?: false
    }


    // Only IOException is caught; other throwables propagate. The error chunk has empty bytes and
    // eof false, so the experimental receiver treats it as the end marker carrying an error.
    private inline fun <R> catchIOAndTerminateSession(
        session: FileTransmissionSession,
        onFileSent: CompletableFuture<Unit>,
        block: () -> R
    ): R? {
        return try {
            block()
        } catch (ex: IOException) {
            session.chunk.fire(FileTransmissionChunk(byteArrayOf(), false, ex.toString()))
            onFileSent.completeExceptionally(ex)
            null
        }
    }

    // Nothing is sent to the sender here. Removing the session ends its lifetime, which stops the
    // transfer.
    private inline fun <R> catchIOAndReportFailure(
        onFileReceived: CompletableFuture<File>,
        request: FileTransmissionRequest,
        block: () -> R,
    ): R? {
        return try {
            block()
        } catch (ex: IOException) {
            terminateSession(request)
            onFileReceived.completeExceptionally(ex)
            null
        }
    }
}
