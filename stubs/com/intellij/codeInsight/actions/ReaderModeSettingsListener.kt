// Stand-in for the platform's reader mode topic.
package com.intellij.codeInsight.actions

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

fun interface ReaderModeSettingsListener {
  fun modeChanged(project: Project)

  companion object {
    val TOPIC = Topic(ReaderModeSettingsListener::class.java)
  }
}
