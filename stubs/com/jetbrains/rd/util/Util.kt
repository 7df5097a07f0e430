// Stand-in for the rd library's catch helper: runs the block and logs what it throws.
package com.jetbrains.rd.util

import com.intellij.openapi.diagnostic.Logger

fun catch(block: () -> Unit) {
  try {
    block()
  }
  catch (e: Throwable) {
    Logger.getInstance("#com.jetbrains.rd.util").error("Caught", e)
  }
}
