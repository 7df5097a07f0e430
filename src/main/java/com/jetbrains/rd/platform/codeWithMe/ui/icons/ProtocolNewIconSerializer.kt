/*
 * Carries platform Icon values over RPC as JSON. Each call builds a Json format whose serializers
 * module comes from the current DefaultIconManager. Serializing stores the encoded JsonElement
 * directly as the serialized value, and deserializing decodes that element back into an Icon.
 */
package com.jetbrains.rd.platform.codeWithMe.ui.icons

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.platform.icons.Icon
import com.intellij.platform.icons.IconManager
import com.intellij.platform.icons.impl.DefaultIconManager

import fleet.openmap.SerializedValue

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

class ProtocolNewIconSerializer: CustomTypeRpcSerializer<Icon>(Icon::class){
  override fun serialize(value: Icon): SerializedValue {
    // The format is built anew on each call, so it uses whatever icon manager is current at that
    // moment.
    val json = createCurrentFormat()
    val element: JsonElement = json.encodeToJsonElement<Icon>(value)
    return SerializedValue.fromSerializedValue(element)
  }

  override fun deserialize(serializedValue: SerializedValue): Icon {
    val json = createCurrentFormat()
    val jsonElement: JsonElement = serializedValue.json
    return json.decodeFromJsonElement<Icon>(jsonElement)
  }

  private fun createCurrentFormat(): Json {
    // This throws IllegalStateException when the IconManager instance is not a DefaultIconManager,
    // because only that type supplies the serializers module.
    val iconManager = checkNotNull(IconManager.getInstance() as? DefaultIconManager) {
      "Cannot serialize icons, Icon Manager is of unsupported type."
    }
    return Json {
      this@Json.serializersModule = iconManager.getSerializersModule()
    }
  }
}
