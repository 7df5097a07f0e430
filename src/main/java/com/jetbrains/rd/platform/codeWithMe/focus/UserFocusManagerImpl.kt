package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.WindowManager
import java.awt.KeyboardFocusManager
import kotlinx.coroutines.CoroutineScope

/**
 * The project's focus tracker. The keyboard focus belongs to this project only while it is in the project's frame or
 * in a window the frame owns; focus in another project's frame leaves this project without a location.
 */
class UserFocusManagerImpl(project: Project, coroutineScope: CoroutineScope) : UserFocusManager(project, coroutineScope) {
  override fun shouldSkipUpdatingFocusProperty(): Boolean {
    // With no focused window, the focus property is still updated.
    val window = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow ?: return false
    val frame = WindowManager.getInstance().getFrame(project)
    // Skipped unless the focused window or one of its owners is this project's frame.
    return generateSequence(window) { it.owner }.none { it === frame }
  }
}
