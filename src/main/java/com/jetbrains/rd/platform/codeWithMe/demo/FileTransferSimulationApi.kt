/*
 * Declares an internal RPC interface whose single suspending call launches a transfer from a
 * direction flag, a name and a size.
 */
package com.jetbrains.rd.platform.codeWithMe.demo

import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor
import org.jetbrains.annotations.ApiStatus

@Rpc
@ApiStatus.Internal
interface FileTransferSimulationApi : RemoteApi<Unit> {
  suspend fun launchTransfer(front2Back: Boolean, name: String, size: Long)

  companion object {
    // Resolves a proxy through RemoteApiProviderService from the generated descriptor on each
    // call, so it must be called from a coroutine.
    suspend fun getInstance(): FileTransferSimulationApi {
      return RemoteApiProviderService.resolve(remoteApiDescriptor<FileTransferSimulationApi>())
    }
  }
}
