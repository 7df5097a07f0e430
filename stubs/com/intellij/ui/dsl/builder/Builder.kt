// Stand-in for the platform's UI DSL: a panel of rows, each row a line of real Swing components.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ValidationInfo
import java.awt.Color
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

/**
 * Gives the plain panel itself; the platform's builder gives a DialogPanel, which can also apply,
 * reset and validate its bound values.
 */
fun panel(init: Panel.() -> Unit): Panel = Panel().apply(init)

class Panel : JPanel() {
  init {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }

  fun row(init: Row.() -> Unit): Row = Row().also { add(it.line); it.init() }
}

class Row {
  val line = JPanel(FlowLayout(FlowLayout.LEFT))

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component).also { line.add(component) }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun button(text: String, actionListener: (ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener(actionListener) })

  fun checkBox(text: String): Cell<JCheckBox> = cell(JCheckBox(text))

  fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

  fun textField(): Cell<JTextField> = cell(JTextField(12))

  /**
   * A plain text field here; the platform's has a button that opens the text in a larger popup
   * editor.
   */
  fun expandableTextField(): Cell<JTextField> = cell(JTextField(12))
}

class Cell<T : JComponent>(val component: T) {
  /** Checks a text component on every edit and shows the message, if any, beside it. */
  fun validationInfo(validation: (T) -> ValidationInfo?): Cell<T> = apply {
    val line = component.parent
    val message = JLabel().apply { foreground = Color.RED }
    line.add(message, line.getComponentZOrder(component) + 1)
    val check = {
      message.text = validation(component)?.message.orEmpty()
      line.revalidate()
    }
    (component as? JTextComponent)?.document?.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = check()
      override fun removeUpdate(e: DocumentEvent) = check()
      override fun changedUpdate(e: DocumentEvent) = check()
    })
  }
}
