// Stand-in for the platform's default icon manager, which supplies the serializers of the icon types.
package com.intellij.platform.icons.impl

import com.intellij.platform.icons.Icon
import com.intellij.platform.icons.IconManager
import com.intellij.platform.icons.ResourceIcon
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

class DefaultIconManager : IconManager {
  fun getSerializersModule(): SerializersModule = SerializersModule {
    polymorphic(Icon::class) { subclass(ResourceIcon::class) }
  }
}
