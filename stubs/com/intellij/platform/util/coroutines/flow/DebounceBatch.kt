// Stand-in for the platform's flow helper that gathers bursts of items into lists.
package com.intellij.platform.util.coroutines.flow

import kotlin.time.Duration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Emits what arrived since the last list once no new item has come for [duration]. The upstream is collected from the
 * start of the collection on, without a dispatch in between.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Flow<T>.debounceBatch(duration: Duration): Flow<List<T>> = flow {
  coroutineScope {
    val items = Channel<T>(Channel.UNLIMITED)
    launch(start = CoroutineStart.UNDISPATCHED) {
      this@debounceBatch.collect { items.send(it) }
      items.close()
    }
    while (true) {
      val batch = mutableListOf(items.receiveCatching().getOrNull() ?: break)
      while (true) batch.add(select { items.onReceiveCatching { it.getOrNull() }; onTimeout(duration) { null } } ?: break)
      emit(batch)
    }
  }
}
