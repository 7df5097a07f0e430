// Stand-in for the platform's remote setting descriptions: which way a setting travels between the sides.
package com.intellij.ide.settings

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginDescriptor

data class RemoteSettingInfo(val direction: Direction, val allowedInCwm: Boolean = false) {
  enum class Endpoint { Frontend, Backend }

  /** [from] is the side whose value wins at the start; a one-way setting never travels back. */
  enum class Direction(val from: Endpoint?, val isOneDirectionOnly: Boolean) {
    InitialFromFrontend(Endpoint.Frontend, false),
    InitialFromBackend(Endpoint.Backend, false),
    OnlyFromBackend(Endpoint.Backend, true),
    DoNotSynchronize(null, false),
  }
}

/** A persistent settings component ([implementationClass]) that a plug-in declares. */
class SettingsComponentDescriptor(val implementationClass: String, val pluginDescriptor: PluginDescriptor) {
  companion object {
    val APPLICATION_EP_NAME = ExtensionPointName<SettingsComponentDescriptor>("com.intellij.applicationSettings")
    val PROJECT_EP_NAME = ExtensionPointName<SettingsComponentDescriptor>("com.intellij.projectSettings")
  }
}
