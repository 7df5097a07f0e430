// Stand-in for the rd platform's conversions between AWT colors and their protocol models.
package com.jetbrains.rd.platform.colors

import com.jetbrains.rd.ide.model.AbstractColor
import com.jetbrains.rd.ide.model.RdColor
import java.awt.Color

fun Color.toModel(): AbstractColor = RdColor(red, green, blue, alpha)

fun AbstractColor.toColor(): Color = when (this) {
  is RdColor -> Color(red, green, blue, alpha)
  else -> error("Unknown color model: $this")
}
