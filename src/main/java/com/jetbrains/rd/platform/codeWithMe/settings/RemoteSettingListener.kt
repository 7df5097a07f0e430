package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import kotlinx.serialization.json.JsonElement

/** Hears of each setting value received from the other side (when the registry flag asks for it). */
fun interface RemoteSettingListener {
  /**
   * componentName may be null; value is the raw JSON received, so listeners must decode it
   * themselves.
   */
  fun remoteSettingValueReceived(project: Project?, key: String, pluginId: String, componentName: String?, value: JsonElement)

  companion object {
    // Subscribers and publishers meet on this one topic, identified by the listener class.
    val REMOTE_SETTING_TOPIC: Topic<RemoteSettingListener> = Topic(RemoteSettingListener::class.java)
  }
}
