// Stand-in for the rd library's schedulers: an executor used as a scheduler.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import java.util.concurrent.Executor

fun Executor.asRdScheduler(executionOrder: ExecutionOrder): IScheduler = ExecutorScheduler(this, executionOrder)

open class ExecutorScheduler(private val executor: Executor, val executionOrder: ExecutionOrder) : IScheduler {
  private val current = ThreadLocal.withInitial { false }

  override val isActive: Boolean get() = current.get()

  override fun queue(action: () -> Unit) = executor.execute {
    current.set(true)
    try {
      action()
    }
    catch (e: Throwable) {
      com.intellij.openapi.diagnostic.Logger.getInstance(IScheduler::class.java).error("Scheduled action failed", e)
    }
    finally {
      current.set(false)
    }
  }
}
