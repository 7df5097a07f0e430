// Stand-in for the generated protocol color models.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller

abstract class AbstractColor {
  companion object : IAbstractDeclaration<AbstractColor>
}

data class RdColor(val red: Int, val green: Int, val blue: Int, val alpha: Int) : AbstractColor() {
  companion object : IMarshaller<RdColor> by marshaller(RdColor::class, { RdColor(readInt(), readInt(), readInt(), readInt()) },
                                                        { listOf(it.red, it.green, it.blue, it.alpha).forEach(::writeInt) })
}
