// Stand-in for the platform's debounced updates: a burst of requests runs the action once, after a quiet pause.
package com.intellij.util.ui.update

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class DebouncedUpdates<T> private constructor(private val scope: CoroutineScope, private val pause: Duration) {
  companion object {
    @JvmStatic fun forScope(scope: CoroutineScope, name: String, delay: Duration): DebouncedUpdates<Unit> =
      DebouncedUpdates(scope + CoroutineName(name), delay)
  }

  fun withContext(context: CoroutineContext): DebouncedUpdates<T> = DebouncedUpdates(scope + context, pause)

  fun runLatest(action: suspend (T) -> Unit): Queue = Queue(action)

  /** Each request cancels the one still pausing or running, so only the newest runs. */
  inner class Queue(private val action: suspend (T) -> Unit) {
    private var job: Job? = null

    @Synchronized fun queue(request: T) {
      job?.cancel()
      job = scope.launch {
        delay(pause)
        action(request)
      }
    }
  }
}
