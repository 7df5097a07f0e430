package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.platform.settings.SettingDescriptor
import java.util.concurrent.ConcurrentHashMap

/**
 * Synchronized values by effective key ("pluginId.key"). Values that come from the other side are filed under this
 * side's plugin id, by the map of the other side's plugin ids to this side's ones.
 */
internal class LazySettingsStorage {
  private val values = ConcurrentHashMap<String, LazySerializedValue>()
  /**
   * The map is replaced as a whole; volatile makes the newest map visible to putRemote on any
   * thread.
   */
  @Volatile
  private var pluginIdMap: Map<String, String> = emptyMap()

  fun updatePluginIdMap(map: Map<String, String>) {
    pluginIdMap = map
  }

  operator fun get(key: SettingDescriptor<*>): LazySerializedValue? = values[key.effectiveKey]

  operator fun contains(key: SettingDescriptor<*>): Boolean = values.containsKey(key.effectiveKey)

  fun put(key: SettingDescriptor<*>, value: LazySerializedValue): LazySerializedValue? = values.put(key.effectiveKey, value)

  fun putRemote(effectiveKey: String, value: LazySerializedValue) {
    // Example: with map {a → b}, "a.key" is filed as "b.key"; the dot keeps "ab.key" from
    // matching. If several prefixes match, the map's order picks one.
    val mapping = pluginIdMap.entries.firstOrNull { effectiveKey.startsWith(it.key + ".") }
    // A key with no matching prefix is kept as received.
    values[if (mapping == null) effectiveKey else mapping.value + effectiveKey.removePrefix(mapping.key)] = value
  }

  private val SettingDescriptor<*>.effectiveKey get() = RdSettingsStorageService.getEffectiveKey(key, pluginId.idString)
}

/** A value kept as given, or as received bytes that are decoded with the serializer of the first key that reads them. */
internal class LazySerializedValue private constructor(private val bytes: ByteArray?, @Volatile private var value: Any?, @Volatile private var decoded: Boolean) {
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: SettingDescriptor<T>): T? {
    // The first get decodes with its own key's serializer; later gets return that value whatever
    // key they pass.
    if (!decoded) {
      // Null bytes decode to a null value.
      value = bytes?.let { SerializationUtils.deserializeValue(key, it) }
      decoded = true
    }
    return value as T?
  }

  companion object {
    fun fromValue(value: Any?): LazySerializedValue = LazySerializedValue(null, value, true)
    fun fromBytes(bytes: ByteArray?): LazySerializedValue = LazySerializedValue(bytes, null, false)
  }
}
