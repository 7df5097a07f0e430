/*
 * Runs as a project activity and waits thirty seconds first. It then passes default system, config
 * and log locations to CodeWithMeCleanup's cache cleanup, and after that calls its plugin
 * migration cleanup.
 */
package com.jetbrains.rd.platform.codeWithMe

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.SystemInfoRt
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

class CodeWithMeCleanupManager : ProjectActivity {
  override suspend fun execute(project: Project) {
    // Postpones all cleanup by thirty seconds after the activity starts.
    delay(30.seconds)

    val systemPath: Path = Path.of(PathManager.getDefaultSystemPathFor(""))
    val configPath: Path = Path.of(PathManager.getDefaultConfigPathFor(""))
    // The base logs path is computed only on macOS; on other systems null is passed in its place.
    val baseLogsPath: Path? = if (SystemInfoRt.isMac) Path.of(PathManager.getDefaultLogPathFor("")) else null
    // Log directory of the running version, passed next to the base path so both are available to
    // the cleanup.
    val currentVersionLogsPath: Path = PathManager.getLogDir()
    CodeWithMeCleanup.cleanupCodeWithMeCaches(systemPath, configPath, baseLogsPath, currentVersionLogsPath)
    CodeWithMeCleanup.cleanupPluginsToMigrate()
  }
}
