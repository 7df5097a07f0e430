/*
 * Declares an RPC interface through which a caller asks for the host's product code, with
 * getInstance resolving a client for it through RemoteApiProviderService.
 */
package com.jetbrains.rd.platform.codeWithMe.rpc

import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Rpc
interface HostIdeInfoApi : RemoteApi<Unit> {
  suspend fun getHostProductCode(): String


  companion object {
    @JvmStatic
    suspend fun getInstance(): HostIdeInfoApi {
      return RemoteApiProviderService.resolve(remoteApiDescriptor<HostIdeInfoApi>())
    }
  }
}
