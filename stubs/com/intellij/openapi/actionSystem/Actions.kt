// Stand-in for the platform's actions: the action base classes, their event and the manager of registered actions.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

abstract class AnAction {
  abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent(val project: Project?, val place: String = "")

/** Registered actions by id, from plug-ins' action registrations. */
class ActionManager {
  companion object {
    @JvmStatic fun getInstance(): ActionManager = ApplicationManager.getApplication().getService(ActionManager::class.java)!!
  }

  private val actions = ConcurrentHashMap<String, AnAction>()

  fun registerAction(id: String, action: AnAction) {
    // Registering an id again replaces the action here; the platform reports the duplicate as an
    // error.
    actions[id] = action
  }

  fun getAction(id: String): AnAction? = actions[id]

  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key
}
