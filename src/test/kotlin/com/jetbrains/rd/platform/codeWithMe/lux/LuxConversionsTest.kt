/*
 * Round-trips AWT drawing values through the Lx protocol models and back: shapes, fonts,
 * transforms, strokes and the XOR composite. Several AWT shapes lack value equality, so shapes are
 * compared by class and by their path segments. Further tests cover a non-basic stroke becoming an
 * outline, unknown model kinds failing, and fallbacks for font names.
 */
package com.jetbrains.rd.platform.codeWithMe.lux

import com.jetbrains.rd.ide.model.LxCompositeStateChange
import com.jetbrains.rd.ide.model.LxCursor
import com.jetbrains.rd.ide.model.LxFont
import com.jetbrains.rd.ide.model.LxPathShape
import com.jetbrains.rd.ide.model.LxPlainFont
import com.jetbrains.rd.ide.model.LxShape
import com.jetbrains.rd.ide.model.LxSubFamilyFont
import com.jetbrains.rd.ide.model.LxXorComposite
import com.jetbrains.rd.ide.model.RdColor
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Composite
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.Polygon
import java.awt.Shape
import java.awt.Stroke
import java.awt.geom.AffineTransform
import java.awt.geom.Arc2D
import java.awt.geom.CubicCurve2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.QuadCurve2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LuxConversionsTest {
  /**
   * Lists each segment's type with all six coordinate slots; slots a segment leaves unused stay
   * 0.0 on both sides, so the lists compare exactly.
   */
  private fun segments(shape: Shape): List<Pair<Int, List<Double>>> {
    val iterator = shape.getPathIterator(null)
    return buildList {
      while (!iterator.isDone) {
        val coords = DoubleArray(6)
        add(iterator.currentSegment(coords) to coords.toList())
        iterator.next()
      }
    }
  }

  @Test
  fun `shapes, a font, a transform and the xor composite round trip`() {
    // Even-odd winding plus quad, cubic and close segments, so the general path conversion must
    // keep each of these.
    val path = Path2D.Double(Path2D.WIND_EVEN_ODD).apply { moveTo(1.0, 2.0); quadTo(3.0, 4.0, 5.0, 1.0); curveTo(1.0, 1.0, 2.0, 2.0, 0.0, 9.0); closePath() }
    val shapes = listOf(Rectangle2D.Double(1.0, 2.0, 3.0, 4.0), Line2D.Double(1.0, 2.0, 3.0, 4.0),
                        RoundRectangle2D.Double(1.0, 2.0, 30.0, 40.0, 5.0, 6.0), Ellipse2D.Double(1.0, 2.0, 3.0, 4.0),
                        Arc2D.Double(1.0, 2.0, 30.0, 40.0, 15.0, 120.0, Arc2D.OPEN), Polygon(intArrayOf(0, 5, 9), intArrayOf(1, 8, 2), 3),
                        path, CubicCurve2D.Double(1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0), QuadCurve2D.Double(1.0, 2.0, 3.0, 4.0, 5.0, 6.0))
    for (shape in shapes) {
      // No stroke is given, so the shape itself is converted rather than an outline.
      val back = shape.toLx(null).fromLx()
      assertEquals(shape.javaClass, back.javaClass)
      assertEquals(segments(shape), segments(back))
    }
    // Checked on its own, since the segments do not carry the winding rule.
    assertEquals(Path2D.WIND_EVEN_ODD, (path.toLx(null).fromLx() as Path2D).windingRule)

    // Takes any installed font with a dash in its PostScript name, so the test depends on one
    // being present.
    val face = GraphicsEnvironment.getLocalGraphicsEnvironment().allFonts.first { '-' in it.psName }.deriveFont(13.5f)
    val lxFont = face.toLx() as LxSubFamilyFont
    // The sub-family is expected to be the part of the PostScript name after its first dash.
    assertEquals(face.psName.substringAfter('-'), lxFont.subFamily)
    assertEquals(face, lxFont.fromLx())

    val transform = AffineTransform(1.5, 2.0, 3.0, 4.0, 5.0, 6.25)
    assertEquals(transform, transform.toLx().fromLx())

    val xor = LxCompositeStateChange(LxXorComposite(RdColor(255, 0, 0, 255))).fromLx()
    assertEquals(LxXorComposite(RdColor(255, 0, 0, 255)), xor.toLx())
    val image = BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { composite = xor; color = Color.WHITE; fillRect(0, 0, 1, 1) }
    // XOR mode draws source XOR xor color XOR destination: white 0xFFFFFF, red 0xFF0000 and black
    // 0 give 0x00FFFF.
    assertEquals(0x00FFFF, image.getRGB(0, 0) and 0xFFFFFF)
    // The unpainted pixel keeps the image's initial black.
    assertEquals(0, image.getRGB(1, 1) and 0xFFFFFF)
  }

  @Test
  fun `a non-basic stroke becomes the outline, a basic one leaves the shape`() {
    val line = Line2D.Double(0.0, 0.0, 10.0, 0.0)
    // A lambda Stroke is not a BasicStroke, although it outlines with width 4.
    val custom = Stroke { BasicStroke(4f).createStrokedShape(it) }
    val outline = line.toLx(custom)
    assertInstanceOf(LxPathShape::class.java, outline)
    // The default square caps extend the 10-long line by 2 at each end and by 2 on each side, so x
    // runs from -2 to 12 and y from -2 to 2.
    assertEquals(Rectangle2D.Double(-2.0, -2.0, 14.0, 4.0), outline.fromLx().bounds2D)
    assertInstanceOf(Line2D::class.java, line.toLx(BasicStroke(4f)).fromLx())
    // A non-basic stroke is expected to come back as a default BasicStroke.
    assertEquals(BasicStroke(), custom.toLx().fromLx())
  }

  @Test
  fun `unknown model kinds fail`() {
    assertThrows<IllegalStateException> { object : LxShape() {}.fromLx() }
    assertThrows<IllegalStateException> { object : LxFont() {}.fromLx() }
    assertThrows<IllegalStateException> { object : LxCursor() {}.fromLx() }
    // A lambda composite is not a kind the conversion knows, so toLx throws.
    assertThrows<IllegalStateException> { Composite { _, _, _ -> null }.toLx() }
  }

  @Test
  fun `font names and fallbacks`() {
    // The name Default-R is expected to map to a plain Inter font with the given style and size.
    assertEquals(LxPlainFont("Inter", Font.BOLD, 12f), Font("Default-R", Font.BOLD, 12).toLx())
    // The family named is not installed, and the result is expected to keep the given font name,
    // style and size.
    val fallback = LxSubFamilyFont("Serif", Font.ITALIC, 13.5f, "No Such Family", "Light").fromLx()
    assertEquals(listOf("Serif", Font.ITALIC, 13.5f), listOf(fallback.name, fallback.style, fallback.size2D))
  }
}
