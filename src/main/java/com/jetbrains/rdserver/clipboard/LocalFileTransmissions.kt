/*
 * Keeps an application-wide, thread-safe table from transmission requests to local paths, so a
 * path registered when a file is offered can later be looked up by its request.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class LocalFileTransmissions {
  companion object {
    fun getInstance(): LocalFileTransmissions = service()
  }

  private val paths = ConcurrentHashMap<FileTransmissionRequest, Path>()

  fun register(request: FileTransmissionRequest, path: Path) {
    paths[request] = path
  }

  fun find(request: FileTransmissionRequest): Path? = paths[request]

  fun clear() {
    paths.clear()
  }
}
