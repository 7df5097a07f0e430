package com.jetbrains.rd.platform.codeWithMe.lux

import java.awt.Color
import java.awt.Composite
import java.awt.CompositeContext
import java.awt.RenderingHints
import java.awt.image.ColorModel
import java.awt.image.Raster
import java.awt.image.WritableRaster

/**
 * The XOR paint mode as a composite: each drawn pixel's color bits are XORed with the destination's and with [color],
 * and the destination keeps its alpha, as `Graphics.setXORMode(color)` draws.
 */
class XorCompositeStub(val color: Color) : Composite {
  override fun createContext(srcColorModel: ColorModel, dstColorModel: ColorModel, hints: RenderingHints?): CompositeContext =
    object : CompositeContext {
      override fun compose(src: Raster, dstIn: Raster, dstOut: WritableRaster) {
        for (y in 0 until dstOut.height) {
          for (x in 0 until dstOut.width) {
            // Both pixels are read as ARGB through their own color models, so source and
            // destination formats may differ.
            val s = srcColorModel.getRGB(src.getDataElements(x + src.minX, y + src.minY, null))
            val d = dstColorModel.getRGB(dstIn.getDataElements(x + dstIn.minX, y + dstIn.minY, null))
            // Example: s 0xFFFF0000, d 0x8000FF00 and black give 0x80FFFF00; the RGB bits mix and
            // d's alpha stays.
            val rgb = (s xor d xor color.rgb) and 0xFFFFFF or (d and 0xFF000000.toInt())
            dstOut.setDataElements(x + dstOut.minX, y + dstOut.minY, dstColorModel.getDataElements(rgb, null))
          }
        }
      }

      override fun dispose() {}
    }
}
