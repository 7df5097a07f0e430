/*
 * Test setup plus Path helpers that create folders and backdate their modification times by whole
 * days.
 */
package com.jetbrains.rd.platform.codeWithMe

import com.intellij.idea.Host
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.time.Instant
import java.time.temporal.ChronoUnit

/** Points the idea.*.path folders at a fresh temporary tree and boots the host stand-in once. */
object TestPaths {
  val root: Path = Files.createTempDirectory("split-test")

  init {
    for (kind in listOf("system", "config", "log")) {
      System.setProperty("idea.$kind.path", Files.createDirectories(root.resolve(kind).resolve("IU2025.2")).toString())
    }
    // Read only after the properties are set, so the host starts with the temporary paths.
    Host.application
  }

  /**
   * Calling it only forces the object's init, which runs once however often this is called.
   */
  fun ensure() = Unit
}

fun Path.dir(name: String, daysOld: Long = 0): Path = Files.createDirectories(resolve(name)).also { it.age(daysOld) }

/**
 * Age 0 stamps the current time, and 60 stamps sixty days before now.
 */
fun Path.age(daysOld: Long): Path = apply {
  Files.setLastModifiedTime(this, FileTime.from(Instant.now().minus(daysOld, ChronoUnit.DAYS)))
}
