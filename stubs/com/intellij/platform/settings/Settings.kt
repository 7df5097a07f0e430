// Stand-in for the platform's settings keys: a key with its plug-in, tags and value serializer, and a read's result.
package com.intellij.platform.settings

import com.intellij.openapi.extensions.PluginId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement

interface SettingTag

/** Marks a key as a property of the persistent component [componentName], whose state is a [stateClass]. */
data class PersistenceStateComponentPropertyTag(val componentName: String, val stateClass: Class<*>? = null) : SettingTag

interface SettingSerializerDescriptor<T> {
  val serializer: KSerializer<T>
}

object JsonElementSettingSerializerDescriptor : SettingSerializerDescriptor<JsonElement> {
  override val serializer: KSerializer<JsonElement> = JsonElement.serializer()
}

data class SettingDescriptor<T>(val key: String, val pluginId: PluginId, val tags: Collection<SettingTag>,
                                val serializer: SettingSerializerDescriptor<T>)

/** A read that either found the value ([isResolved]) or does not apply to the key. */
class GetResult<T> private constructor(private val value: T?, val isResolved: Boolean) {
  fun get(): T? = value

  companion object {
    fun <T> resolved(value: T): GetResult<T> = GetResult(value, true)
    fun <T> inapplicable(): GetResult<T> = GetResult(null, false)
  }
}
