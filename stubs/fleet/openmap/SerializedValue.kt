// Stand-in for the RPC library's serialized value: a value carried as its JSON form.
package fleet.openmap

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class SerializedValue private constructor(val json: JsonElement) {
  fun <T> get(serializer: KSerializer<T>): T = Json.decodeFromJsonElement(serializer, json)

  companion object {
    fun <T> fromDeserializedValue(value: T, serializer: KSerializer<T>): SerializedValue = SerializedValue(Json.encodeToJsonElement(serializer, value))

    fun fromSerializedValue(json: JsonElement): SerializedValue = SerializedValue(json)
  }
}
