// Stand-in for the platform's editors: a document shown in a Swing text pane, and line highlighters that set a line's font type.
package com.intellij.openapi.editor

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextPane
import javax.swing.text.DefaultStyledDocument
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants

@Service
class EditorFactory {
  companion object {
    @JvmStatic fun getInstance(): EditorFactory = service()
  }

  fun createDocument(text: CharSequence): Document = Document(text)

  fun createEditor(document: Document): Editor = Editor(document)

  /**
   * Only sets the flag; nothing is released here.
   */
  fun releaseEditor(editor: Editor) {
    editor.isDisposed = true
  }
}

class Document(text: CharSequence) {
  internal val content = DefaultStyledDocument().apply { insertString(0, text.toString(), null) }
}

class Editor internal constructor(document: Document) {
  val component: JComponent = JScrollPane(JTextPane(document.content))
  val markupModel = MarkupModel(document)
  var isDisposed = false
    internal set
}

class MarkupModel internal constructor(private val document: Document) {
  /**
   * Applies only bold and italic from the font type; the layer is ignored and, unlike the
   * platform, no highlighter is returned.
   */
  fun addLineHighlighter(line: Int, layer: Int, textAttributes: TextAttributes?) {
    val element = document.content.defaultRootElement.getElement(line) ?: return
    val fontType = textAttributes?.fontType ?: Font.PLAIN
    val style = SimpleAttributeSet().apply {
      StyleConstants.setBold(this, fontType and Font.BOLD != 0)
      StyleConstants.setItalic(this, fontType and Font.ITALIC != 0)
    }
    document.content.setCharacterAttributes(element.startOffset, element.endOffset - element.startOffset, style, false)
  }
}
