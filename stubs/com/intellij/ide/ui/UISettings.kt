// Stand-in for the platform's UI settings and look-and-feel manager: a UI settings change reaches the listeners of its topic.
package com.intellij.ide.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application
import com.intellij.util.messages.Topic

fun interface UISettingsListener {
  fun uiSettingsChanged(uiSettings: UISettings)

  companion object {
    val TOPIC = Topic(UISettingsListener::class.java)
  }
}

@Service
class UISettings {
  fun fireUISettingsChanged() = application.messageBus.syncPublisher(UISettingsListener.TOPIC).uiSettingsChanged(this)

  companion object {
    @JvmStatic fun getInstance(): UISettings = service()
  }
}

@Service
class LafManager {
  /** The stand-in has no look and feel whose tool window colors could be repainted. */
  fun applyAltColors() = Unit

  companion object {
    @JvmStatic fun getInstance(): LafManager = service()
  }
}
