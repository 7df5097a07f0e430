/*
 * Action that opens a modeless demo dialog with four tabs: form controls, a scrolling list, an
 * editor with bold and italic lines, and a grid that shows text components in UI and editor fonts,
 * plain and bold. actionPerformed opens one dialog when there is no remote client session, and
 * otherwise runs showWindow once for each remote session. showWindow builds every tab, ties
 * release of the editor to the dialog's disposal, and sets a title only under the local client id.
 */
package com.jetbrains.rd.platform.codeWithMe.demo

import com.intellij.codeWithMe.ClientId
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.application
import com.jetbrains.rd.ui.icons.converters.RotatedIconConverter
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.JTextArea
import javax.swing.border.LineBorder

class ShowDemoLuxWindowAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // With no remote sessions the window is still shown once in the current context.
    if (ClientSessionsManager.getAppSessions(ClientKind.REMOTE).isEmpty()) {
      showWindow()
    }
    else {
      // The block runs for each remote session of the application, so one dialog is built per
      // session.
      ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) {
        showWindow()
      }
    }
  }

  companion object {
    fun showWindow() {
      val tabPane = JBTabbedPane()

      val tabSimpleStuff = panel {
        row {
          label("I'm a label")
        }
        // The click handler captures both values; pressLabel is lateinit because its row is built
        // after the button's row, and clicks only arrive after the panel exists.
        var pressCount = 0
        lateinit var pressLabel: JLabel
        row {
          val button = button("Press Me!") {
            pressCount++
            pressLabel.text = pressCount.toString()
          }
          val check = checkBox("I disable the button")
          // On every change the button's enabled state becomes the inverse of the checkbox.
          check.component.addChangeListener {
            button.component.isEnabled = !check.component.isSelected
          }
        }
        row {
          label("Button press count: ")
          pressLabel = label("").component
        }
        row {
          label("Тест на русском")
          label("マンク テスチル")
          label("ああああ 😱💃")
        }
        row {
          icon(AllIcons.General.Error)
          icon(AllIcons.General.ErrorDialog)
          icon(RotatedIconConverter.RotatedIcon(AllIcons.CodeWithMe.CwmFollow))
        }
        row {
          // Text shorter than five characters yields an error, e.g. "abcd" fails and "abcde"
          // passes; returning null means valid.
          textField().validationInfo { t ->
            if (t.text.length < 5)
              ValidationInfo("Text too short", t)
            else
              null
          }
          expandableTextField()
        }
      }

      // The range 0..100 is inclusive, giving 101 entries.
      val randomList = JBList((0..100).map { "List element $it" })
      val scrollPanel = JBScrollPane(randomList)

      val document = EditorFactory.getInstance().createDocument(
        "I'm a 漢語又稱中文 test editor\n\t  with 漢語又稱中文 amazing contents\n\t\tfor 漢語又稱中文 worst performance\nand 漢語又稱中文 pretty fonts")
      val editor = EditorFactory.getInstance().createEditor(document)
      RemoteTransferUIManager.forbidBeControlizationInLux(editor, null)
      // Line indexes are zero-based, so 2 and 3 are the third and fourth document lines; 1000 is
      // passed as the highlighter layer.
      editor.markupModel.addLineHighlighter(2, 1000, TextAttributes().also {
        it.fontType = Font.BOLD
      })
      editor.markupModel.addLineHighlighter(3, 1000, TextAttributes().also {
        it.fontType = Font.ITALIC
      })

      // Row 0 holds the two-column UI font and Editor font headers, row 1 holds the Normal and
      // Bold subheaders, and then each TextComponents entry gets a row with its name in column 0
      // and four variants in columns 1 to 4.
      val cjkPanel = JPanel(GridBagLayout()).also { panel ->
        val c = GridBagConstraints()
        // One constraints object is changed between adds; GridBagLayout copies it on each add, so
        // later changes leave components already placed unchanged.
        panel.apply {
          c.gridy = 0
          c.gridx = 1
          c.gridwidth = 2
          add(OurLabel("UI font"), c)
          c.gridx = 3
          add(OurLabel("Editor font"), c)

          c.gridy = 1
          c.gridx = 1
          c.gridwidth = 1
          add(OurLabel("Normal"), c)
          c.gridx = 2
          add(OurLabel("Bold"), c)
          c.gridx = 3
          add(OurLabel("Normal"), c)
          c.gridx = 4
          add(OurLabel("Bold"), c)

          for (it in TextComponents.entries) {
            // gridy is incremented before placing, so the first entry lands on row 2.
            c.gridy++

            c.gridx = 0
            c.anchor = GridBagConstraints.WEST
            add(OurLabel(it.name), c)

            c.anchor = GridBagConstraints.CENTER
            c.gridx = 1
            add(it.createComponent(isEditorFont = false, boldFont = false), c)
            c.gridx = 2
            add(it.createComponent(isEditorFont = false, boldFont = true), c)
            c.gridx = 3
            add(it.createComponent(isEditorFont = true, boldFont = false), c)
            c.gridx = 4
            add(it.createComponent(isEditorFont = true, boldFont = true), c)
          }

          // gridx is reset and gridwidth spans all five columns so the separator covers the full
          // width; fill stays HORIZONTAL for the rows after it.
          c.gridx = 0
          c.gridy++
          c.gridwidth = 5
          c.fill = GridBagConstraints.HORIZONTAL
          add(JSeparator(), c)

          c.gridy++
          c.gridwidth = 1
          c.anchor = GridBagConstraints.WEST
          add(OurLabel("JTextArea"), c)

          c.gridx = 1
          c.gridwidth = 4
          add(JTextArea("中文").also {
            it.border = LineBorder.createGrayLineBorder()
          }, c)
        }
      }

      tabPane.addTab("Simple stuff", tabSimpleStuff)
      tabPane.addTab("List in scroll", scrollPanel)
      tabPane.addTab("Editor", editor.component)
      tabPane.addTab("CJK", cjkPanel)

      // DialogWrapper requires init() so that createCenterPanel is used to build the content.
      val dialog = object : DialogWrapper(null, true, DialogWrapper.IdeModalityType.MODELESS) {
        init {
          init()
        }

        override fun createCenterPanel(): JComponent = tabPane
      }.also {
        // EditorFactory editors must be released explicitly, so release happens on dialog disposal
        // unless the editor is already disposed.
        it.disposable.createLifetime().onTermination {
          if (!editor.isDisposed) EditorFactory.getInstance().releaseEditor(editor)
        }
      }

      // Dialogs shown under a remote client id stay untitled.
      if (ClientId.isCurrentlyUnderLocalId) {
        dialog.title = "Local"
      }

      dialog.show()
    }
  }
}
