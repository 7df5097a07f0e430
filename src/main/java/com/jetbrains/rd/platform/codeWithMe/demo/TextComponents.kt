package com.jetbrains.rd.platform.codeWithMe.demo

import java.awt.Font
import javax.swing.JComponent
import javax.swing.UIManager

/**
 * The text components whose CJK rendering the demo compares, each in the UI or the editor font, plain or bold.
 */
enum class TextComponents(private val create: (String) -> JComponent) {
  JLabel({ javax.swing.JLabel(it) }),
  JButton({ javax.swing.JButton(it) }),
  JTextField({ javax.swing.JTextField(it) }),
  JTextArea({ javax.swing.JTextArea(it) }),
  /**
   * JTextPane has no text constructor, so the text is set after creation.
   */
  JTextPane({ javax.swing.JTextPane().apply { text = it } });

  /**
   * Every component gets the same CJK sample, so their rendering can be compared side by side.
   */
  fun createComponent(isEditorFont: Boolean, boldFont: Boolean): JComponent = create("漢語 日本語 한국어").also {
    val uiFont = UIManager.getFont("Label.font")
    // The editor font is monospaced at the UI label font's size.
    val font = if (isEditorFont) Font(Font.MONOSPACED, Font.PLAIN, uiFont.size) else uiFont
    // Deriving by style keeps the chosen font's size.
    it.font = font.deriveFont(if (boldFont) Font.BOLD else Font.PLAIN)
  }
}
