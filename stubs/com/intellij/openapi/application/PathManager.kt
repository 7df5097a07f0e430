// Stand-in for the platform's PathManager: folders come from the idea.*.path system properties.
package com.intellij.openapi.application

import java.nio.file.Path

object PathManager {
  private fun path(kind: String): Path =
    Path.of(System.getProperty("idea.$kind.path") ?: (System.getProperty("java.io.tmpdir") + "/split-host/$kind/host"))

  @JvmStatic fun getConfigPath(): String = path("config").toString()
  @JvmStatic fun getLogDir(): Path = path("log")
  @JvmStatic fun getPluginsDir(): Path = System.getProperty("idea.plugins.path")?.let { Path.of(it) } ?: path("config").resolve("plugins")
  @JvmStatic fun getOriginalConfigDir(): Path = System.getProperty("idea.original.config.path")?.let { Path.of(it) } ?: path("config")

  /** The folder for [selector] beside this IDE's own one, as the default layout places them. */
  @JvmStatic fun getDefaultSystemPathFor(selector: String): String = path("system").parent.resolve(selector).toString()
  @JvmStatic fun getDefaultConfigPathFor(selector: String): String = path("config").parent.resolve(selector).toString()
  @JvmStatic fun getDefaultLogPathFor(selector: String): String = path("log").parent.resolve(selector).toString()
}
