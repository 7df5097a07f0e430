// Stand-in for the platform's text attributes of a highlighter.
package com.intellij.openapi.editor.markup

import java.awt.Font

class TextAttributes {
  var fontType: Int = Font.PLAIN
}
