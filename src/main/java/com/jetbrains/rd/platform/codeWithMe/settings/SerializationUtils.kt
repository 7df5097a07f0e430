/*
 * Encodes setting values to bytes and decodes them back with kotlinx JSON. An encoding failure is
 * logged and gives null, while a decoding failure either propagates or is returned as a failed
 * Result.
 */
package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.platform.settings.SettingDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** Values travel as the UTF-8 JSON text their key's serializer writes. */
internal object SerializationUtils {
  fun <T> serializeValue(key: SettingDescriptor<T>, value: T): ByteArray? =
    runCatching { Json.encodeToString(key.serializer.serializer, value).encodeToByteArray() }.getOrLogException(logger)

  fun <T> deserializeValue(key: SettingDescriptor<T>, bytes: ByteArray): T =
    Json.decodeFromString(key.serializer.serializer, bytes.decodeToString())

  /**
   * Null bytes become a JSON null rather than a failure, so only malformed text yields a failed
   * Result.
   */
  fun deserializeValueAsJsonElement(bytes: ByteArray?): Result<JsonElement> =
    runCatching { if (bytes == null) JsonNull else Json.parseToJsonElement(bytes.decodeToString()) }
}
