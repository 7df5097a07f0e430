/*
 * Lets RPC carry java.awt.Color by converting it to its protocol model with toModel and storing
 * that through ColorModelSerializer. Deserializing reads the model back and turns it into a Color
 * with toColor.
 */
package com.jetbrains.rd.platform.codeWithMe.ui.colors

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.platform.colors.toModel

import fleet.openmap.SerializedValue

import java.awt.Color

private class ProtocolColorSerializer: CustomTypeRpcSerializer<Color>(Color::class) {
  override fun serialize(value: Color): SerializedValue? {
    return SerializedValue.fromDeserializedValue(value.toModel(), ColorModelSerializer)
  }

  override fun deserialize(serializedValue: SerializedValue): Color? {
    return serializedValue.get(ColorModelSerializer).toColor()
  }
}
