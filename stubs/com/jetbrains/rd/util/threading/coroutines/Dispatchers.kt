// Stand-in for the rd library's bridge from a scheduler to coroutines.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.reactive.IScheduler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/** Runs coroutines on the scheduler's thread. */
val IScheduler.asCoroutineDispatcher: CoroutineDispatcher
  get() = object : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = queue { block.run() }
  }
