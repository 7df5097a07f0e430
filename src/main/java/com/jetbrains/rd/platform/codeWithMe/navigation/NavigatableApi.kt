/*
 * Remote procedure interface for asking the other end of an RPC connection to navigate to a target
 * identified by an integer.
 */
package com.jetbrains.rd.platform.codeWithMe.navigation

import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Rpc
interface NavigatableApi : RemoteApi<Unit> {
  suspend fun navigate(id: Int, requestFocus: Boolean)

  companion object {
    @JvmStatic
    suspend fun getInstance(): NavigatableApi = RemoteApiProviderService.resolve(remoteApiDescriptor<NavigatableApi>())
  }
}
