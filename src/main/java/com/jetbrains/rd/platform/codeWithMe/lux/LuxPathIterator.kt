package com.jetbrains.rd.platform.codeWithMe.lux

import com.jetbrains.rd.ide.model.LxPathShape
import java.awt.geom.PathIterator

/**
 * Walks the elements of a path model; each element's coordinates are copied as they were sent.
 */
class LuxPathIterator(private val shape: LxPathShape) : PathIterator {
  private var index = 0

  override fun getWindingRule(): Int = shape.windingMode

  /**
   * The walk ends once index passes the last element, so an empty path is done at once.
   */
  override fun isDone(): Boolean = index >= shape.elements.size

  override fun next() {
    index++
  }

  override fun currentSegment(coords: FloatArray): Int {
    val element = shape.elements[index]
    // Values are narrowed to float; coords must be long enough for every value the element
    // carries.
    element.coords.forEachIndexed { i, value -> coords[i] = value.toFloat() }
    return element.type
  }

  override fun currentSegment(coords: DoubleArray): Int {
    val element = shape.elements[index]
    element.coords.copyInto(coords)
    return element.type
  }
}
