/*
 * Declares asynchronous file transfer keyed by a request: send a file, receive one as a future, or
 * suspend to fetch one that may be null.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.jetbrains.rd.ide.model.FileTransmissionRequest
import java.io.File
import java.util.concurrent.CompletableFuture

interface FileTransmission {
  fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit>

  fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File>

  suspend fun fetchFile(request: FileTransmissionRequest): File?
}
