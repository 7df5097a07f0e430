// Stand-in for the platform's progress-reporting map: transforms the items one after another.
package com.intellij.platform.util.progress

suspend fun <T, R> Collection<T>.mapWithProgress(transform: suspend (T) -> R): List<R> = map { transform(it) }
