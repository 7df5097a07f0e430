// Stand-in for the platform's bridge from a coroutine scope to a disposable.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

/** A disposable disposed when the scope's job completes. */
fun CoroutineScope.asDisposable(): Disposable =
  Disposer.newDisposable("$this").also { disposable -> coroutineContext.job.invokeOnCompletion { Disposer.dispose(disposable) } }
