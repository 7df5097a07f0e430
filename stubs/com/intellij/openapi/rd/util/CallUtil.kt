// Stand-in for the platform's rd call helpers: suspending handlers that keep the caller's client id.
package com.intellij.openapi.rd.util

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.framework.base.IRdEndpoint
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

fun <TReq, TRes> IRdEndpoint<TReq, TRes>.setSuspendPreserveClientId(handler: suspend (Lifetime, TReq) -> TRes) = setSuspend(handler)

/** Each value starts the handler in a coroutine under the client id of the code that delivered it; the lifetime's end cancels them. */
fun <T> ISource<T>.adviseSuspendPreserveClientId(lifetime: Lifetime, start: CoroutineStart = CoroutineStart.DEFAULT, handler: suspend (T) -> Unit) {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  lifetime.onTermination { scope.cancel() }
  advise(lifetime) { value -> scope.launch(ClientId.coroutineContext(), start) { handler(value) } }
}
