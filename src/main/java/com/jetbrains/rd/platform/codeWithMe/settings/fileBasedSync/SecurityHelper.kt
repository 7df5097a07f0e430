/*
 * Rejects a settings file name that contains a path separator or that resolves to a symbolic link
 * in the config options directory, and logs each rejection as an error.
 */
package com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files

object SecurityHelper {
  private val LOG = Logger.getInstance(SecurityHelper::class.java)

  fun validateSettingsFile(file: String): Boolean {
    if (file.contains('/') || file.contains('\\')) {
      LOG.error("Path isn't allowed in settings file name: $file")
      return false
    }
    val path = PathManager.getOriginalConfigDir().resolve("options").resolve(file)
    // A file that does not exist is not a symbolic link, so its name passes.
    if (Files.isSymbolicLink(path)) {
      LOG.error("Settings file is symbolic link: $file")
      return false
    }
    return true
  }

}
