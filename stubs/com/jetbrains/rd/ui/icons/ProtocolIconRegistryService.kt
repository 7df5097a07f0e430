// Stand-in for the rd platform's registry of icons sent across the protocol: an icon travels as the id it registered under.
package com.jetbrains.rd.ui.icons

import com.intellij.openapi.components.Service
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RegisteredIconModel
import javax.swing.Icon

@Service
open class ProtocolIconRegistryService {
  companion object {
    @JvmStatic fun getInstance(): ProtocolIconRegistryService = getApplication().getService(ProtocolIconRegistryService::class.java)!!
  }

  private val icons = mutableListOf<Icon>()

  /** The model of the icon; an icon not yet known gets an id when [register] is set, else there is no model. */
  open fun createModel(icon: Icon, register: Boolean): IconModel? = synchronized(icons) {
    var id = icons.indexOfFirst { it === icon }
    if (id < 0 && register) id = icons.size.also { icons.add(icon) }
    if (id < 0) null else RegisteredIconModel(id)
  }

  open fun createIcon(model: IconModel): Icon = synchronized(icons) { icons[(model as RegisteredIconModel).id] }
}
