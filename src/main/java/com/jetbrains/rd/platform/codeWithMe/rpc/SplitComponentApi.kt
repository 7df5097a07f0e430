/*
 * Declares an RPC interface around dispose events of split components: subscribeOnDispose takes a
 * SplitComponentId and returns a Deferred<Unit> the caller can await, and getInstance resolves the
 * client through RemoteApiProviderService.
 */
package com.jetbrains.rd.platform.codeWithMe.rpc

import com.intellij.platform.rpc.RemoteApiProviderService
import com.intellij.ui.split.SplitComponentId
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.Deferred
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Rpc
interface SplitComponentApi : RemoteApi<Unit> {
    suspend fun subscribeOnDispose(componentId: SplitComponentId): Deferred<Unit>

    companion object {
        @JvmStatic
        suspend fun getInstance(): SplitComponentApi {
            return RemoteApiProviderService.resolve(remoteApiDescriptor<SplitComponentApi>())
        }
    }
}
