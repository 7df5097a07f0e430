// Stand-in for the platform's font family service: a font face as its family and subfamily, from the fonts this machine has.
package com.intellij.openapi.editor.impl

import java.awt.Font
import java.awt.GraphicsEnvironment
import java.util.Locale

data class FontFamilyDescriptor(val family: String, val subfamily: String) {
  companion object {
    @JvmStatic fun create(family: String, subfamily: String): FontFamilyDescriptor = FontFamilyDescriptor(family, subfamily)
  }
}

object FontFamilyService {
  // A face's PostScript name is "Family-Subfamily"; a family's regular face has no subfamily part.
  private val Font.subfamily: String? get() = psName.substringAfter('-', "").ifEmpty { null }

  @JvmStatic fun getDescriptorByFont(font: Font): FontFamilyDescriptor? =
    font.subfamily?.let { FontFamilyDescriptor(font.getFamily(Locale.ROOT), it) }

  /** The installed face of the descriptor's family and subfamily, at size 1; null when this machine has none. */
  @JvmStatic fun getFontByDescriptor(descriptor: FontFamilyDescriptor): Font? =
    GraphicsEnvironment.getLocalGraphicsEnvironment().allFonts.firstOrNull {
      it.getFamily(Locale.ROOT) == descriptor.family && it.subfamily == descriptor.subfamily
    }
}
