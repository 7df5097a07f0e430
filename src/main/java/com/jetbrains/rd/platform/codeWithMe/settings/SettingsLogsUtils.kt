/*
 * Logs trace lines tagged with a key; the message lambda runs only when tracing is on.
 */
package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.openapi.diagnostic.Logger

object SettingsLogsUtils {
  inline fun traceForKey(logger: Logger, key: String, lazyMessage: () -> String) {
    if (logger.isTraceEnabled) logger.trace("[$key] ${lazyMessage()}")
  }
}
