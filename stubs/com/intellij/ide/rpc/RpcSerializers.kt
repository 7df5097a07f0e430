// Stand-in for the platform's RPC serializers of custom types and actions, registered on their extension points.
package com.intellij.ide.rpc

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.extensions.ExtensionPointName
import fleet.openmap.SerializedValue
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope

abstract class CustomTypeRpcSerializer<T : Any>(val klass: KClass<T>) {
  abstract fun serialize(value: T): SerializedValue?
  abstract fun deserialize(serializedValue: SerializedValue): T?

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<CustomTypeRpcSerializer<*>>("com.intellij.rpc.customTypeSerializer")

    /** The serializer registered for exactly this type. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> find(klass: KClass<T>): CustomTypeRpcSerializer<T>? = EP_NAME.extensionList.firstOrNull { it.klass == klass } as CustomTypeRpcSerializer<T>?
  }
}

interface AnActionSerializer {
  fun serializeToRpc(action: AnAction, scope: CoroutineScope): SerializedValue?
  fun deserializeFromRpc(serializedValue: SerializedValue): AnAction?

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<AnActionSerializer>("com.intellij.rpc.anActionSerializer")
  }
}
