// Stand-in for the platform's tool window contents: the selected content is what the tool window shows.
package com.intellij.ui.content

import java.awt.Container
import javax.swing.JComponent

class Content(val component: JComponent)

class ContentManager(private val host: Container) {
  var selectedContent: Content? = null
    set(value) {
      field?.let { host.remove(it.component) }
      field = value
      value?.let { host.add(it.component) }
      host.revalidate()
    }

  /** The first content added is the one selected. */
  fun addContent(content: Content) {
    if (selectedContent == null) selectedContent = content
  }
}
