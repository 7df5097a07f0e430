/*
 * Tests the removal of old client folders in two ways: once through the registered post-startup
 * activity, and once by calling the cleanup directly on a prepared tree of system, config,
 * distribution and log folders. Ages are faked by setting modification times, and each test then
 * checks which folders still exist.
 */
package com.jetbrains.rd.platform.codeWithMe

import com.intellij.idea.Host
import com.intellij.idea.ProjectImpl
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CodeWithMeCleanupTest {
  /**
   * Touching TestPaths sets the idea path properties and starts the host application before any
   * test runs.
   */
  init {
    TestPaths.ensure()
  }

  @Test
  fun `the registered activity removes an old client system folder after its delay`() = runTest {
    val system = TestPaths.root.resolve("system")
    val old = system.dir("JetBrainsClient233.1", daysOld = 60)
    val fresh = system.dir("JetBrainsClient251.1")
    // single fails unless exactly one registered post-startup activity is the cleanup manager.
    val activity = Host.application.extensionArea.getExtensionPoint<Any>("com.intellij.postStartupActivity").extensionList
      .single { it is CodeWithMeCleanupManager } as CodeWithMeCleanupManager
    // runTest skips delays in virtual time, so any wait inside execute does not slow the test.
    activity.execute(ProjectImpl(TestPaths.root, Host.application))
    assertEquals(listOf(false, true), listOf(old.exists(), fresh.exists()))
  }

  @Test
  fun `old folders go while newer, kept, linked and recently used ones stay`() {
    val root = Files.createTempDirectory("cleanup").toRealPath()
    val system = root.dir("system")
    val config = root.dir("config")
    val dist = system.dir("JetBrainsClientDist")
    val logs = root.dir("logs")

    val oldSystem = system.dir("JetBrainsClient233.1", 60)
    // The 60-day-old 261.1 is expected to stay while the equally old 233.1 goes, so age alone does
    // not decide.
    val newerMajorSystem = system.dir("JetBrainsClient261.1", 60)
    system.dir("JetBrainsClient251.5")
    val oldMinor = config.dir("JetBrainsClient231.2", 60)
    // Of major 231 only the newest minor, 231.5, is expected to stay; 251.5 is expected to stay
    // even though 251.7 of the same major exists.
    val newestOfMajor = config.dir("JetBrainsClient231.5", 60)
    val keptVersionConfig = config.dir("JetBrainsClient251.5", 60)
    config.dir("JetBrainsClient251.7", 60)
    val oldYearMajor = config.dir("JetBrainsClient2022.3", 60)
    val newerYearMajor = config.dir("JetBrainsClient2026.1", 60)

    val linkedRuntime = dist.dir("jbr-linked", 40)
    val keptInstallation = dist.dir("JetBrainsClient-251.5")
    Files.createSymbolicLink(keptInstallation.resolve("jbr"), linkedRuntime)
    // Aged only after the link is made, because adding an entry to a folder updates the folder's
    // modification time.
    keptInstallation.age(60)
    val oldInstallation = dist.dir("JetBrainsClient-233.1", 60)
    val usedInstallation = dist.dir("JetBrainsClient-240.1", 60)
    // Runtimes aged 1, 2, 3 and 50 days; only the 50-day one is expected to go.
    val runtimes = listOf(1L, 2, 3, 50).map { dist.dir("jbr-$it", it) }

    val current = logs.dir("2024-01-02_at_10-00-00")
    val used = logs.dir("2024-01-01_at_10-00-00")
    // The .home file of a recent log folder names usedInstallation, which is expected to keep that
    // installation even though it is 60 days old.
    used.resolve(".home").writeText(usedInstallation.toString())
    used.age(1)
    val oldLogs = logs.dir("2023-01-01_at_10-00-00", 60)

    CodeWithMeCleanup.cleanupCodeWithMeCaches(system, config, null, current)

    val gone = listOf(oldSystem, oldMinor, oldYearMajor, oldInstallation, runtimes[3], oldLogs)
    val kept = listOf(newerMajorSystem, newestOfMajor, keptVersionConfig, newerYearMajor, keptInstallation, usedInstallation,
                      linkedRuntime, runtimes[0], runtimes[1], runtimes[2], current, used)
    // One combined list, so a failure shows the state of every folder at once.
    assertEquals(gone.map { false } + kept.map { true }, (gone + kept).map(Path::exists))
  }
}
