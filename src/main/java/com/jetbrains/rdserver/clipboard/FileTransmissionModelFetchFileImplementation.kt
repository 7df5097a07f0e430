/*
 * Answers fetchFile calls on the file transmission model by resolving each request to a local
 * path, starting an asynchronous send through the session's FileTransmissionService, and returning
 * the same request.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import com.jetbrains.rd.util.lifetime.Lifetime

class FileTransmissionModelFetchFileImplementation : RootExtListener<FileTransmissionModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: FileTransmissionModel) = model.fetchFile.setSuspendPreserveClientId { _, request: FileTransmissionRequest ->
    val path = findPathToSend(request) ?: return@setSuspendPreserveClientId null
    FileTransmissionService.getInstance(session).sendFileAsync(path.toFile(), request)
    request
  }
}
