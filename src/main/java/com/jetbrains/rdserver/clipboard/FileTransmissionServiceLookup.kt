/*
 * Wraps the lookup of the file transmission service for one app session as a suspend function that
 * takes a coroutine scope.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import kotlinx.coroutines.CoroutineScope

/**
 * Gets the file transmission service of [appSession].
 */
internal class FileTransmissionServiceLookup(
  private val appSession: ClientAppSession,
) : suspend (CoroutineScope) -> FileTransmissionService {
  /**
   * Each call asks appSession for the service afresh, and nothing is kept in this class.
   */
  override suspend fun invoke(scope: CoroutineScope): FileTransmissionService = FileTransmissionService.getInstance(appSession)
}
