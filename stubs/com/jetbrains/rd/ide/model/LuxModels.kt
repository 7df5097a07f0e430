// Stand-in for the generated protocol models of Lux: fonts, shapes, strokes, geometry, composites, cursors and transforms.
package com.jetbrains.rd.ide.model

enum class AntiAliasingMode { Subpixel, Greyscale, Off }

abstract class LxFont
data class LxPlainFont(val name: String, val style: Int, val size: Float) : LxFont()
data class LxSubFamilyFont(val name: String, val style: Int, val size: Float, val family: String, val subFamily: String) : LxFont()

abstract class LxShape
data class LxRectShape(val x: Double, val y: Double, val width: Double, val height: Double) : LxShape()
data class LxLineShape(val x1: Double, val y1: Double, val x2: Double, val y2: Double) : LxShape()
data class LxRoundRectShape(val x: Double, val y: Double, val width: Double, val height: Double, val arcWidth: Double,
                            val arcHeight: Double) : LxShape()
data class LxEllipseShape(val x: Double, val y: Double, val width: Double, val height: Double) : LxShape()
data class LxArcShape(val x: Double, val y: Double, val width: Double, val height: Double, val startAngle: Double,
                      val arcAngle: Double) : LxShape()
/**
 * As a plain class, this shape equals only itself, unlike rd's generated models, whose equals
 * compares the fields and compares arrays by content.
 */
class LxPolygonShape(val xPoints: IntArray, val yPoints: IntArray, val nPoints: Int) : LxShape()
class LxPathShape(val windingMode: Int, val elements: Array<LxPathElement>) : LxShape()
class LxPathElement(val type: Int, val coords: DoubleArray)
data class LxCubicCurveShape(val x1: Double, val y1: Double, val ctrlX1: Double, val ctrlY1: Double, val ctrlX2: Double,
                             val ctrlY2: Double, val x2: Double, val y2: Double) : LxShape()
data class LxQuadCurveShape(val x1: Double, val y1: Double, val ctrlX: Double, val ctrlY: Double, val x2: Double,
                            val y2: Double) : LxShape()

abstract class LxStroke
/**
 * Equality here is also by identity, so two strokes with the same width and dash pattern are not
 * equal, unlike in rd's generated models.
 */
class LxBasicStroke(val width: Float, val cap: Int, val join: Int, val miterLimit: Float, val dash: FloatArray?,
                    val dashPhase: Float) : LxStroke()
class LxCustomStroke : LxStroke()

data class LxPoint(val x: Double, val y: Double)
data class LxSize(val width: Int, val height: Int)
data class LxRect(val x: Int, val y: Int, val width: Int, val height: Int)

abstract class LxComposite
data class LxAlphaComposite(val rule: Int, val alpha: Float) : LxComposite()
data class LxXorComposite(val color: AbstractColor) : LxComposite()
class LxCompositeStateChange(val composite: LxComposite)

abstract class LxCursor
data class LxDefaultCursor(val cursorType: Int) : LxCursor()

class LxAffineTransform(val matrix: DoubleArray)
