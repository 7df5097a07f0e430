/*
 * Declares an RPC interface that supplies a stream of file language updates for a project. Callers
 * get an instance through the companion, which resolves it by its generated descriptor.
 */
package com.intellij.platform.split.lang

import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Rpc
interface LanguageSubstitutionRemoteApi: RemoteApi<Unit> {

  /**
   * Suspends to obtain a Flow of FileLanguageUpdate values for the project identified by
   * projectId.
   */
  suspend fun getFileLanguageUpdates(projectId: ProjectId): Flow<FileLanguageUpdate>

  companion object {
    suspend fun getInstance(): LanguageSubstitutionRemoteApi {
      return RemoteApiProviderService.resolve(remoteApiDescriptor<LanguageSubstitutionRemoteApi>())
    }
  }
}
