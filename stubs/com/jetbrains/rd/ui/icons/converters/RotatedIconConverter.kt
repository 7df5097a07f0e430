// Stand-in for the rd platform's icon converters: an icon turned a quarter clockwise.
package com.jetbrains.rd.ui.icons.converters

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon

object RotatedIconConverter {
  class RotatedIcon(private val icon: Icon) : Icon {
    override fun getIconWidth(): Int = icon.iconHeight

    override fun getIconHeight(): Int = icon.iconWidth

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      val g2 = g.create() as Graphics2D
      g2.translate(x + iconWidth, y)
      g2.rotate(Math.PI / 2)
      icon.paintIcon(c, g2, 0, 0)
      g2.dispose()
    }
  }
}
