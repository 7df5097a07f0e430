// Stand-in for the platform's PSI: directories of a project.
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Each call builds a new object; the platform keeps one per directory.
 */
class PsiDirectory(val virtualFile: VirtualFile) {
  val name: String get() = virtualFile.name
}

@Service(Service.Level.PROJECT)
class PsiManager {
  companion object {
    @JvmStatic fun getInstance(project: Project): PsiManager = project.service()
  }

  fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isDirectory) PsiDirectory(file) else null
}
