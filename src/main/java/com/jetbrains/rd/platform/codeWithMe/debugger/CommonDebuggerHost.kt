/*
 * Abstract lifetimed service that requires subclasses to supply a DebuggerModel and exposes two
 * string key constants on its companion.
 */
package com.jetbrains.rd.platform.codeWithMe.debugger

import com.jetbrains.codeWithMe.model.DebuggerModel
import com.jetbrains.rd.platform.util.idea.LifetimedService

abstract class CommonDebuggerHost : LifetimedService() {
  companion object {
    const val LUX_DEBUGGER_KEY: String = "rdct.lux.debugger.toolwindow"
    const val SPLIT_DEBUGGER_KEY: String = "xdebugger.toolwindow.split.remdev"
  }
  
  abstract val debuggerModel: DebuggerModel
}
