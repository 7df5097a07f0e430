// Stand-in for the platform's resolution of a remote API to the implementation the other side of the split serves.
package com.intellij.platform.rpc

import com.intellij.openapi.extensions.ExtensionPointName
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor

/** Registered by the side that implements remote APIs: its implementation of the described API, or null. */
fun interface RemoteApiProvider {
  fun provide(descriptor: RemoteApiDescriptor<*>): RemoteApi<*>?

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<RemoteApiProvider>("com.intellij.rpc.remoteApiProvider")
  }
}

object RemoteApiProviderService {
  suspend fun <T : RemoteApi<*>> resolve(descriptor: RemoteApiDescriptor<T>): T {
    val implementation = RemoteApiProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.provide(descriptor) }
                         ?: error("No implementation of the remote API ${descriptor.api.java.name} is registered by the other side")
    return descriptor.api.java.cast(implementation)
  }
}
