/*
 * Declares a remote API whose two suspend calls list plugin id strings and fetch ModulesInfo for a
 * given backendPluginId.
 */
package com.jetbrains.rd.platform.codeWithMe.lang

import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor
import org.jetbrains.annotations.ApiStatus

@Rpc
@ApiStatus.Internal
interface RdLanguageSplitRpc : RemoteApi<Unit> {
  suspend fun getPluginIdList(): List<String>
  suspend fun getModulesInfo(backendPluginId: String): RdLanguageSplitHelper.Companion.ModulesInfo

  companion object {
    /**
     * Suspends while RemoteApiProviderService resolves an implementation from the
     * remoteApiDescriptor built for this interface.
     */
    @JvmStatic
    suspend fun getInstance(): RdLanguageSplitRpc = RemoteApiProviderService.resolve(remoteApiDescriptor<RdLanguageSplitRpc>())
  }
}
