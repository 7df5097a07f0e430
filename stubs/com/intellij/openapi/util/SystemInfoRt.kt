// Stand-in for the platform's SystemInfoRt: the operating system this JVM runs on.
package com.intellij.openapi.util

object SystemInfoRt {
  private val osName = System.getProperty("os.name").lowercase()
  @JvmField val isMac: Boolean = osName.startsWith("mac")
}
