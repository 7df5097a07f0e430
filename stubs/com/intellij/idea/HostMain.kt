// The start: does the IDE's part for this plug-in, booting the host stand-in, opening the given project folder and
// connecting a guest.
package com.intellij.idea

import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
  val folder = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
  val project = Host.openProject(folder)
  val guest = Host.connectGuest()
  runBlocking { project.startupJob.join() }
  guest.lifetime.terminate()
  exitProcess(0)
}
