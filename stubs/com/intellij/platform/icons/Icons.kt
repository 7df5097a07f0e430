// Stand-in for the platform's new icon API: icons as serializable values and the manager that knows their types.
package com.intellij.platform.icons

import com.intellij.util.getApplication
import kotlinx.serialization.Serializable

interface Icon

/** An icon drawn from the image resource at the path. */
@Serializable
data class ResourceIcon(val path: String) : Icon

interface IconManager {
  companion object {
    @JvmStatic fun getInstance(): IconManager = getApplication().getService(IconManager::class.java)!!
  }
}
