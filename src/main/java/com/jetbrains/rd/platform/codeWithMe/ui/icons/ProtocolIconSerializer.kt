/*
 * Lets RPC carry Swing icons. ProtocolIconRegistryService builds an IconModel that is stored
 * through IconModelSerializer, and the same service turns a read-back model into an Icon.
 */
package com.jetbrains.rd.platform.codeWithMe.ui.icons

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.jetbrains.rd.ui.icons.ProtocolIconRegistryService

import fleet.openmap.SerializedValue

import javax.swing.Icon

private class ProtocolIconSerializer: CustomTypeRpcSerializer<Icon>(Icon::class) {
  override fun serialize(icon: Icon): SerializedValue {
    val iconModel = ProtocolIconRegistryService.getInstance().createModel(icon, true)
    // The !! throws when the registry returns no model for the icon.
    return SerializedValue.fromDeserializedValue(iconModel!!, IconModelSerializer)
  }

  override fun deserialize(value: SerializedValue): Icon {
    val iconModel = value.get(IconModelSerializer)
    return ProtocolIconRegistryService.getInstance().createIcon(iconModel)
  }
}
