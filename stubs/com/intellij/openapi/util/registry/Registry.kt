// Stand-in for the platform's registry of internal flags: a flag is on when the system property of its key is true.
package com.intellij.openapi.util.registry

object Registry {
  /**
   * Here a key that is not defined reads as false. The platform's Registry throws for unknown
   * keys.
   */
  @JvmStatic fun `is`(key: String): Boolean = System.getProperty(key).toBoolean()
}
