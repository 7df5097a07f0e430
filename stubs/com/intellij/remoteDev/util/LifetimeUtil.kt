// Stand-in for the platform's lifetime helper.
package com.intellij.remoteDev.util

import com.jetbrains.rd.util.lifetime.Lifetime

fun Lifetime.onTerminationOrNowSafe(action: () -> Unit) {
  if (!onTerminationIfAlive(action)) action()
}
