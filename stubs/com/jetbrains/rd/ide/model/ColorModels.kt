// Stand-in for the generated protocol color models.
package com.jetbrains.rd.ide.model

abstract class AbstractColor

data class RdColor(val red: Int, val green: Int, val blue: Int, val alpha: Int) : AbstractColor()
