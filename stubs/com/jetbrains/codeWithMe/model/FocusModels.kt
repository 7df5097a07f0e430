// Stand-in for the generated protocol models of where a user's keyboard focus is.
package com.jetbrains.codeWithMe.model

abstract class RdFocusLocation

class RdEditorAreaFocusLocation : RdFocusLocation() {
  override fun equals(other: Any?): Boolean = other is RdEditorAreaFocusLocation
  override fun hashCode(): Int = 1
  override fun toString(): String = "RdEditorAreaFocusLocation"
}

data class RdToolWindowFocusLocation(val toolWindowId: String, val path: List<RdUserFocusNode>) : RdFocusLocation()

/** One step of the path to the focused component inside a tool window; plug-ins define the kinds. */
abstract class RdUserFocusNode
