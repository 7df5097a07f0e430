// Stand-in for the platform's icon set: blank 16x16 placeholders under the names the code uses.
package com.intellij.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

private fun placeholder(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

object AllIcons {
  object Actions {
    @JvmField val Edit: Icon = placeholder()
  }

  object CodeWithMe {
    @JvmField val CwmPermissionView: Icon = placeholder()
    @JvmField val CwmPermissionEdit: Icon = placeholder()
    @JvmField val CwmPermissionFull: Icon = placeholder()
    @JvmField val CwmFollow: Icon = placeholder()
  }

  object General {
    @JvmField val Error: Icon = placeholder()
    @JvmField val ErrorDialog: Icon = placeholder()
  }
}
