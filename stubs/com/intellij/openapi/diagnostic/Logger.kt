// Stand-in for the platform's logger: writes to idea.log in the log folder and to standard error.
package com.intellij.openapi.diagnostic

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime

open class Logger(private val category: String) {
  companion object {
    @JvmStatic fun getInstance(clazz: Class<*>): Logger = Logger("#" + clazz.name)
    @JvmStatic fun getInstance(category: String): Logger = Logger(category)
  }

  /**
   * Debug is on for all categories once the idea.log.debug property is set, not per category as in
   * the platform.
   */
  open val isDebugEnabled: Boolean get() = System.getProperty("idea.log.debug") != null
  /**
   * Trace follows debug here, while the platform enables it separately.
   */
  open val isTraceEnabled: Boolean get() = isDebugEnabled

  fun trace(message: String) { if (isTraceEnabled) write("TRACE", message, null) }
  fun debug(message: String, t: Throwable? = null) { if (isDebugEnabled) write("DEBUG", message, t) }
  fun info(message: String, t: Throwable? = null) = write("INFO", message, t)
  fun warn(message: String, t: Throwable? = null) = write("WARN", message, t)
  fun warn(t: Throwable) = write("WARN", t.message ?: "", t)
  fun error(message: String, t: Throwable? = null) = write("ERROR", message, t)
  fun error(t: Throwable) = write("ERROR", t.message ?: "", t)

  private fun write(level: String, message: String, t: Throwable?) {
    val line = "${LocalDateTime.now()} [${Thread.currentThread().name}] $level - $category - $message" +
               (t?.let { "\n" + it.stackTraceToString() } ?: "") + "\n"
    System.err.print(line)
    synchronized(Logger::class.java) {
      try {
        val dir = PathManager.getLogDir()
        Files.createDirectories(dir)
        Files.writeString(dir.resolve("idea.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
      }
      catch (_: Exception) {
      }
    }
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)


@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(java.lang.invoke.MethodHandles.lookup().lookupClass())

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

/** The value, or null after logging the failure; cancellation goes on. */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { if (it is kotlinx.coroutines.CancellationException) throw it else logger.error(it) }.getOrNull()
