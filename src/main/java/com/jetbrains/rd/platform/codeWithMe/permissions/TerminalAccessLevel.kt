/*
 * Terminal permission with three steps, marked as an access level and paired with a statistics
 * value; PermissionsMode presets only use Disabled and FullAccess, never Readonly.
 */
package com.jetbrains.rd.platform.codeWithMe.permissions

import com.intellij.platform.split.statistics.CwmFusTerminalAccessLevel
import com.jetbrains.rd.actions.AccessLevelMarker

enum class TerminalAccessLevel(
  private val fusValue: CwmFusTerminalAccessLevel,
) : AccessLevelMarker {
  Disabled(CwmFusTerminalAccessLevel.Disabled),
  Readonly(CwmFusTerminalAccessLevel.Readonly),
  FullAccess(CwmFusTerminalAccessLevel.FullAccess),
  ;

  fun toFusValue(): CwmFusTerminalAccessLevel = fusValue
}
