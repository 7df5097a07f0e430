// Stand-in for the platform's dialogs: a JDialog around the center panel, disposed when it closes.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.Dialog
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.WindowConstants

/**
 * Ignores project and canBeParent; IDE and PROJECT modality both block the whole application here.
 */
abstract class DialogWrapper(project: Project?, canBeParent: Boolean, modalityType: IdeModalityType) {
  enum class IdeModalityType { IDE, PROJECT, MODELESS }

  val disposable: Disposable = Disposer.newDisposable("DialogWrapper")
  private val dialog = JDialog(null as Window?, if (modalityType == IdeModalityType.MODELESS) Dialog.ModalityType.MODELESS
                                                else Dialog.ModalityType.APPLICATION_MODAL).apply {
    defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
    addWindowListener(object : WindowAdapter() {
      override fun windowClosed(e: WindowEvent) = Disposer.dispose(disposable)
    })
  }

  var title: String
    get() = dialog.title
    set(value) {
      dialog.title = value
    }

  protected abstract fun createCenterPanel(): JComponent?

  protected fun init() {
    // Adds no OK or Cancel buttons, unlike the platform.
    createCenterPanel()?.let { dialog.contentPane.add(it) }
    dialog.pack()
  }

  fun show() {
    dialog.setLocationRelativeTo(null)
    dialog.isVisible = true
  }
}

class ValidationInfo(@JvmField val message: String, @JvmField val component: JComponent?)
