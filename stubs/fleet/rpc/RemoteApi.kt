// Stand-in for the RPC library's remote APIs: @Rpc interfaces, each named by its descriptor.
package fleet.rpc

import kotlin.reflect.KClass

interface RemoteApi<Metadata>

@Target(AnnotationTarget.CLASS)
annotation class Rpc

class RemoteApiDescriptor<T : RemoteApi<*>>(val api: KClass<T>)

inline fun <reified T : RemoteApi<*>> remoteApiDescriptor(): RemoteApiDescriptor<T> = RemoteApiDescriptor(T::class)
