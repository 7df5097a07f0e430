// Stand-in for the platform's switches that decide how a component travels to the thin client.
package com.intellij.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer

object RemoteTransferUIManager {
  private const val FORBID_CONTROLIZATION = "RemoteTransferUIManager.forbidBeControlizationInLux"

  /** Marks the editor's component to travel as drawn pixels, not as a control; until the disposable, if any, ends. */
  @JvmStatic fun forbidBeControlizationInLux(editor: Editor, parentDisposable: Disposable?) {
    editor.component.putClientProperty(FORBID_CONTROLIZATION, true)
    parentDisposable?.let { Disposer.register(it) { editor.component.putClientProperty(FORBID_CONTROLIZATION, null) } }
  }
}
