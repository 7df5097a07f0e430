/*
 * Gives each client session one file transmission service, which passes all sending, receiving and
 * fetching to a handler tied to the session's file transmission model and to the service's
 * lifetime. The handler is created during construction, so building the service throws
 * IllegalStateException, naming the session, when the session has no protocol. Each method returns
 * the handler's result unchanged.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.fileTransmissionModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import java.io.File
import java.util.concurrent.CompletableFuture

/**
 * Per client session: transmits files over that session's [com.jetbrains.rd.ide.model.FileTransmissionModel].
 */
class FileTransmissionService(session: ClientAppSession) : LifetimedService(), FileTransmission {
  companion object {
    /**
     * Resolved through the session's own service container, so each session gets a separate
     * instance.
     */
    fun getInstance(session: ClientAppSession): FileTransmissionService = session.service()
  }

  private val handler = FileTransmissionHandler(serviceLifetime, checkNotNull(session.protocol) { "$session has no protocol" }.fileTransmissionModel)

  override fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> = handler.sendFileAsync(file, request)

  override fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File> = handler.receiveFileAsync(request)

  suspend fun receiveFileAsyncCancellable(request: FileTransmissionRequest): File? = handler.receiveFileAsyncCancellable(request)

  override suspend fun fetchFile(request: FileTransmissionRequest): File? = handler.fetchFile(request)
}
