// Stand-in for the platform's Project and ProjectManager.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

interface Project : ComponentManager {
  val name: String
  val basePath: String?
}

object ProjectManager {
  @JvmStatic fun getInstance(): ProjectManager = this

  val openProjects: Array<Project> get() = com.intellij.idea.Host.projects().toTypedArray()
}
