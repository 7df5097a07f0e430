// Stand-in for the platform's rd call helpers: a suspending handler that keeps the caller's client id.
package com.intellij.openapi.rd.util

import com.jetbrains.rd.framework.base.IRdEndpoint
import com.jetbrains.rd.util.lifetime.Lifetime

fun <TReq, TRes> IRdEndpoint<TReq, TRes>.setSuspendPreserveClientId(handler: suspend (Lifetime, TReq) -> TRes) = setSuspend(handler)
