/*
 * Converts between AWT and Swing values (fonts, shapes, strokes, composites, cursors, transforms,
 * geometry, rendering hints) and the Lx model types from com.jetbrains.rd.ide.model, with paired
 * toLx and fromLx extension functions for each kind. Each function is a stateless mapping, and the
 * only shared value is the identity transform used for path iteration. Decoding an Lx subtype that
 * no branch handles fails with error(), while unknown stroke and shape encodings fall back to a
 * generic form.
 */
package com.jetbrains.rd.platform.codeWithMe.lux

import com.intellij.ide.ui.AntialiasingType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.FontFamilyDescriptor
import com.intellij.openapi.editor.impl.FontFamilyService
import com.jetbrains.rd.ide.model.AntiAliasingMode
import com.jetbrains.rd.ide.model.LxAffineTransform
import com.jetbrains.rd.ide.model.LxAlphaComposite
import com.jetbrains.rd.ide.model.LxArcShape
import com.jetbrains.rd.ide.model.LxBasicStroke
import com.jetbrains.rd.ide.model.LxComposite
import com.jetbrains.rd.ide.model.LxCompositeStateChange
import com.jetbrains.rd.ide.model.LxCubicCurveShape
import com.jetbrains.rd.ide.model.LxCursor
import com.jetbrains.rd.ide.model.LxCustomStroke
import com.jetbrains.rd.ide.model.LxDefaultCursor
import com.jetbrains.rd.ide.model.LxEllipseShape
import com.jetbrains.rd.ide.model.LxFont
import com.jetbrains.rd.ide.model.LxLineShape
import com.jetbrains.rd.ide.model.LxPathElement
import com.jetbrains.rd.ide.model.LxPathShape
import com.jetbrains.rd.ide.model.LxPlainFont
import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxPolygonShape
import com.jetbrains.rd.ide.model.LxQuadCurveShape
import com.jetbrains.rd.ide.model.LxRect
import com.jetbrains.rd.ide.model.LxRectShape
import com.jetbrains.rd.ide.model.LxRoundRectShape
import com.jetbrains.rd.ide.model.LxShape
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.ide.model.LxStroke
import com.jetbrains.rd.ide.model.LxSubFamilyFont
import com.jetbrains.rd.ide.model.LxXorComposite
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.platform.colors.toModel

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Composite
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Point
import java.awt.Polygon
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.Stroke
import java.awt.Window
import java.awt.geom.AffineTransform
import java.awt.geom.Arc2D
import java.awt.geom.CubicCurve2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.PathIterator
import java.awt.geom.Point2D
import java.awt.geom.QuadCurve2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D

import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities

/**
 * Identity transform shared by Shape.toLx, so path coordinates pass through unchanged; nothing
 * here mutates it.
 */
private val emptyTransform = AffineTransform()

/**
 * The window must implement RootPaneContainer, or the cast throws. The content pane's origin is
 * converted into window coordinates and then subtracted; with the pane at (8,30) in the window,
 * (10,10) becomes (2,-20).
 */
fun contentPaneToWindowLocation(window: Window, contentPaneLocation: Point): Point {
  val rootPaneContainer = window as RootPaneContainer
  val result = Point(contentPaneLocation)
  val contentPaneToWindow = SwingUtilities.convertPoint(rootPaneContainer.contentPane, Point(0, 0), window)
  result.translate(-contentPaneToWindow.x, -contentPaneToWindow.y)
  return result
}

/**
 * Does the reverse of contentPaneToWindowLocation by adding the same offset, so (2,-20) goes back
 * to (10,10) for a pane at (8,30).
 */
fun windowToContentPaneLocation(window: Window, windowLocation: Point): Point {
  val rootPaneContainer = window as RootPaneContainer
  val result = Point(windowLocation)
  val contentPaneToWindow = SwingUtilities.convertPoint(rootPaneContainer.contentPane, Point(0, 0), window)
  result.translate(contentPaneToWindow.x, contentPaneToWindow.y)
  return result
}

fun Font.toLx(): LxFont {
  // These face names are all sent as a plain "Inter" font, keeping only style and size, so no
  // family lookup is done for them.
  if (name == "Default-R" || name == "Default-RI" || name == "Default-B" || name == "Default-BI" || name == "Inter") {
    return LxPlainFont("Inter", style, size2D)
  }
  // A font the family service knows is sent with its family and subfamily, so the receiver can
  // resolve it through the same service.
  val descriptor = FontFamilyService.getDescriptorByFont(this)
  return if (descriptor != null) {
    LxSubFamilyFont(name, style, size2D, descriptor.family, descriptor.subfamily)
  }
  else {
    LxPlainFont(name, style, size2D)
  }
}

fun LxFont.fromLx(): Font {
  return when (this) {
    is LxSubFamilyFont -> {
      // Rebuilds the font from family and subfamily, keeping the fractional size; if the service
      // has no match, it falls back to a plain Font built by name.
      val descriptor = FontFamilyDescriptor.create(family, subFamily)
      val font = descriptor
        .let { FontFamilyService.getFontByDescriptor(it) }
        ?.deriveFont(size)
      font ?: Font(name, style, size.toInt()).deriveFont(size)
    }
    is LxPlainFont -> Font(name, style, size.toInt()).deriveFont(size)
    else -> error("unknown font type $this")
  }
}

/**
 * Drains the iterator, so it can't be reused afterwards. Each segment gets its own six-slot array,
 * and slots the segment type doesn't use stay 0.0.
 */
fun PathIterator.toLx(): LxPathShape {
  return LxPathShape(windingRule, buildList {
    while (!isDone) {
      val coords = DoubleArray(6)
      val segment = currentSegment(coords)
      add(LxPathElement(segment, coords))
      next()
    }
  }.toTypedArray())
}

fun LxShape.fromLx(): Shape {
  val shape = when (this) {
    is LxRectShape -> Rectangle2D.Double(x, y, width, height)
    is LxLineShape -> Line2D.Double(x1, y1, x2, y2)
    is LxRoundRectShape -> RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight)
    is LxEllipseShape -> Ellipse2D.Double(x, y, width, height)
    is LxArcShape -> Arc2D.Double(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN)
    is LxPolygonShape -> Polygon(xPoints, yPoints, nPoints)
    is LxPathShape -> Path2D.Double(windingMode).also { path -> path.append(LuxPathIterator(this), false) }
    is LxCubicCurveShape -> CubicCurve2D.Double(x1, y1, ctrlX1, ctrlY1, ctrlX2, ctrlY2, x2, y2)
    is LxQuadCurveShape -> QuadCurve2D.Double(x1, y1, ctrlX, ctrlY, x2, y2)
    else -> error("Unknown LxShape: ${this::class.java.simpleName}")
  }
  return shape
}

fun Shape.toLx(stroke: Stroke?): LxShape {
  // A BasicStroke is sent separately through Stroke.toLx, but any other stroke is first applied
  // here, so its stroked outline is what gets encoded as the shape.
  val actualShape = if (stroke != null && stroke !is BasicStroke) {
    stroke.createStrokedShape(this)
  }
  else {
    this
  }

  // java.awt.Rectangle is a Rectangle2D, so it lands in the first branch. Shapes matching no
  // branch are flattened into a generic path in untransformed coordinates.
  return when (actualShape) {
    is Rectangle2D -> LxRectShape(actualShape.x, actualShape.y, actualShape.width, actualShape.height)
    is Line2D -> LxLineShape(actualShape.x1, actualShape.y1, actualShape.x2, actualShape.y2)
    is RoundRectangle2D -> LxRoundRectShape(actualShape.x, actualShape.y, actualShape.width, actualShape.height,
                                            actualShape.arcWidth, actualShape.arcHeight)
    is Ellipse2D -> LxEllipseShape(actualShape.x, actualShape.y, actualShape.width, actualShape.height)
    is Arc2D -> LxArcShape(actualShape.x, actualShape.y, actualShape.width, actualShape.height, actualShape.angleStart,
                           actualShape.angleExtent)
    is Polygon -> LxPolygonShape(actualShape.xpoints, actualShape.ypoints, actualShape.npoints)
    is CubicCurve2D -> LxCubicCurveShape(actualShape.x1, actualShape.y1, actualShape.ctrlX1, actualShape.ctrlY1, actualShape.ctrlX2,
                                         actualShape.ctrlY2, actualShape.x2, actualShape.y2)
    is QuadCurve2D -> LxQuadCurveShape(actualShape.x1, actualShape.y1, actualShape.ctrlX, actualShape.ctrlY, actualShape.x2, actualShape.y2)
    else -> actualShape.getPathIterator(emptyTransform).toLx()
  }
}

fun Stroke.toLx(): LxStroke {
  return when(this) {
    is BasicStroke -> LxBasicStroke(lineWidth, this.endCap, this.lineJoin, miterLimit, dashArray, dashPhase)
    else -> LxCustomStroke()
  }
}

fun LxStroke.fromLx(): BasicStroke {
  return when (this) {
    is LxBasicStroke -> BasicStroke(width, cap, join, miterLimit, dash, dashPhase)
    else -> BasicStroke()
  }
}

fun Point2D.toLx(): LxPoint {
  return LxPoint(x, y)
}

fun LxPoint.fromLxDouble(): Point2D.Double {
  return Point2D.Double(x, y)
}

fun LxPoint.fromLxInt(): Point {
  // toInt truncates toward zero, so (2.9, -1.7) becomes (2, -1).
  return Point(x.toInt(), y.toInt())
}

fun Dimension.toLx(): LxSize {
  return LxSize(width, height)
}

fun LxSize.fromLx(): Dimension {
  return Dimension(width, height)
}

fun Rectangle.toLx(): LxRect {
  return LxRect(x, y, width, height)
}

fun LxRect.fromLx(): Rectangle {
  return Rectangle(x, y, width, height)
}

fun LxCompositeStateChange.fromLx(): Composite {
  // The when matches the inner composite, while the error message prints the whole state-change
  // object.
  return when (val composite = composite) {
    is LxAlphaComposite -> AlphaComposite.getInstance(composite.rule, composite.alpha)
    is LxXorComposite -> XorCompositeStub(composite.color.toColor())
    else -> error("Unknown LxDrawStateComposite: $this")
  }
}

fun Composite.toLx(): LxComposite {
  return when (this) {
    is AlphaComposite -> LxAlphaComposite(this.rule, this.alpha)
    is XorCompositeStub -> LxXorComposite(this.color.toModel())
    else -> error("Unknown composite type: ${this::class.java.simpleName}")
  }
}

fun Cursor.toLx(): LxDefaultCursor {
  return LxDefaultCursor(this.type)
}

fun LxCursor.fromLx(): Cursor {
  return when (this) {
    is LxDefaultCursor -> Cursor(this.cursorType)
    else -> error("Unknown cursor type $this")
  }
}

fun AffineTransform.toLx(): LxAffineTransform {
  // getMatrix fills {m00, m10, m01, m11, m02, m12}, and AffineTransform(double[]) reads the same
  // six-value order back, translation included.
  return LxAffineTransform(
    DoubleArray(6).also { this.getMatrix(it) }
  )
}

fun LxAffineTransform.fromLx(): AffineTransform {
  return AffineTransform(this.matrix)
}

fun toAffineTransform(x: Int, y: Int, scaleX: Double, scaleY: Double): AffineTransform {
  // Translates first and then scales, so a point px maps to x + scaleX * px; with x = 10 and
  // scaleX = 2, px = 3 lands at 16.
  return AffineTransform().apply {
    translate(x.toDouble(), y.toDouble())
    scale(scaleX, scaleY)
  }
}

/**
 * Only the translation terms are checked; scale and shear are ignored.
 */
val AffineTransform.isTranslating: Boolean get() = translateX != 0.0 || translateY != 0.0

fun AffineTransform.copy(
  scaleX: Double = this.scaleX,
  shearY: Double = this.shearY,
  shearX: Double = this.shearX,
  scaleY: Double = this.scaleY,
  translateX: Double = this.translateX,
  translateY: Double = this.translateY
): AffineTransform {
  // The parameters follow the constructor's order (m00, m10, m01, m11, m02, m12), so a named
  // argument replaces just that one entry.
  return AffineTransform(scaleX, shearY, shearX, scaleY, translateX, translateY)
}

fun AntiAliasingMode.toAwtHint(): Any {
  return when (this) {
    AntiAliasingMode.Subpixel -> RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB
    AntiAliasingMode.Greyscale -> RenderingHints.VALUE_TEXT_ANTIALIAS_ON
    AntiAliasingMode.Off -> RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
  }
}

fun AntiAliasingMode.toIdeSetting(): AntialiasingType {
  return when (this) {
    AntiAliasingMode.Subpixel -> AntialiasingType.SUBPIXEL
    AntiAliasingMode.Greyscale -> AntialiasingType.GREYSCALE
    AntiAliasingMode.Off -> AntialiasingType.OFF
  }
}

/**
 * Every value other than LCD_HRGB and OFF maps to Greyscale, including DEFAULT, GASP and the other
 * LCD orders, so only Subpixel, Greyscale and Off survive a round trip through toAwtHint.
 */
fun textAntiAliasingHintToLx(hint: Any): AntiAliasingMode {
  return when (hint) {
    RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB -> AntiAliasingMode.Subpixel
    RenderingHints.VALUE_TEXT_ANTIALIAS_OFF -> AntiAliasingMode.Off
    else -> AntiAliasingMode.Greyscale
  }
}

fun fractionalMetricsAwtHint(enabled: Boolean): Any {
  return if (enabled) RenderingHints.VALUE_FRACTIONALMETRICS_ON else RenderingHints.VALUE_FRACTIONALMETRICS_OFF
}

fun fractionalMetricsEnabled(hint: Any): Boolean {
  // Only an explicit ON counts, so VALUE_FRACTIONALMETRICS_DEFAULT reads as disabled.
  return hint == RenderingHints.VALUE_FRACTIONALMETRICS_ON
}

fun metricsAreSyncedFor(c: Char): Boolean {
  // True for ASCII, Hangul Jamo, Hangul Compatibility Jamo, CJK Unified Ideographs and Hangul
  // Syllables; every other character returns false.
  return c in '\u0000'..'\u007F' || c in '\u1100'..'\u11FF' || c in '\u3130'..'\u318F' || c in '\u4E00'..'\u9FFF' || c in '\uAC00'..'\uD7AF'
}

/**
 * The category is "paranoid#" plus the class name. The receiver overload below uses the static
 * type T rather than the runtime class, so a subclass called through a supertype reference logs
 * under the supertype.
 */
inline fun <reified T> paranoidLogger(): Logger = Logger.getInstance("paranoid#${T::class.java.name}")
inline fun <reified T: Any> T.paranoidLogger(): Logger = Logger.getInstance("paranoid#${T::class.java.name}")
