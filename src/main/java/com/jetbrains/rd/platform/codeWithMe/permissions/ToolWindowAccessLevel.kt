/*
 * Tool window permission with three steps, marked as an access level and mapped one-to-one to a
 * statistics enum; PermissionsMode presets only pick Disabled or FullAccess.
 */
package com.jetbrains.rd.platform.codeWithMe.permissions

import com.intellij.platform.split.statistics.CwmFusToolWindowAccessLevel
import com.jetbrains.rd.actions.AccessLevelMarker

enum class ToolWindowAccessLevel(
  private val fusValue: CwmFusToolWindowAccessLevel,
) : AccessLevelMarker {
  Disabled(CwmFusToolWindowAccessLevel.Disabled),
  Readonly(CwmFusToolWindowAccessLevel.Readonly),
  FullAccess(CwmFusToolWindowAccessLevel.FullAccess),
  ;

  fun toFusValue(): CwmFusToolWindowAccessLevel = fusValue
}
