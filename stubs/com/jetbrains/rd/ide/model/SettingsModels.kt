// Stand-in for the generated protocol model of settings synchronization.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdSignal

/** A project as both sides name it. */
data class RdProjectId(val value: String)

/** A setting's new value ([value] serialized, null for none) for a project or, without [projectId], the application. */
class SettingChangeModel(val projectId: RdProjectId?, val key: String, val pluginId: String, val componentName: String?, val value: ByteArray?) {
  override fun toString(): String = "SettingChangeModel(projectId=$projectId, key=$key, pluginId=$pluginId, componentName=$componentName)"
}

class SettingsModel : RdBindableBase() {
  val settingsChanges = child("settingsChanges", RdSignal<SettingChangeModel>())
}
