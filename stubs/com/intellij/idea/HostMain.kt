// The start: does the IDE's part for this plug-in, booting the host stand-in and opening the given project folder.
package com.intellij.idea

import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
  val folder = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
  val project = Host.openProject(folder)
  runBlocking { project.startupJob.join() }
  exitProcess(0)
}
