// Stand-in for the platform's background progress: runs the action in a coroutine and logs its title.
package com.intellij.platform.ide.progress

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TaskCancellation private constructor(val cancellable: Boolean) {
  companion object {
    @JvmStatic fun cancellable(): TaskCancellation = TaskCancellation(true)
  }
}

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellation: TaskCancellation, action: suspend CoroutineScope.() -> T): T {
  Logger.getInstance("#com.intellij.platform.ide.progress").info("progress '$title' in $project")
  // The cancellation argument is ignored and no progress indicator is shown. The platform shows
  // the task's progress in the status bar.
  return withContext(Dispatchers.Default, action)
}
