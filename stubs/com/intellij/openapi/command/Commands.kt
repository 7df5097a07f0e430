// Stand-in for the platform's write command: runs the action on the EDT.
package com.intellij.openapi.command

import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T {
  Logger.getInstance("#com.intellij.openapi.command").info("command '$commandName' in $project")
  // No undoable command is recorded here, unlike the platform's.
  return edtWriteAction(action)
}
