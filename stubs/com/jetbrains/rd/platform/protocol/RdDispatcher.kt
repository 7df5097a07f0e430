// Stand-in for the rd platform's protocol dispatcher: a sequential scheduler with a sequential background one beside it.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.ExecutorScheduler
import com.jetbrains.rd.util.threading.asRdScheduler
import java.util.concurrent.Executors

private fun singleThread(name: String) = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }

class RdDispatcher(name: String) : ExecutorScheduler(singleThread("rd $name"), ExecutionOrder.Sequential) {
  val backgroundScheduler: IScheduler by lazy { singleThread("rd $name background").asRdScheduler(ExecutionOrder.Sequential) }
}

val IScheduler.asRdDispatcher: RdDispatcher get() = this as RdDispatcher
