/*
 * Run permission with three steps from Disabled to FullAccess, marked as an access level and
 * paired with a statistics value; no PermissionsMode preset uses Disabled.
 */
package com.jetbrains.rd.platform.codeWithMe.permissions

import com.intellij.platform.split.statistics.CwmFusRunAccessLevel
import com.jetbrains.rd.actions.AccessLevelMarker

enum class RunAccessLevel(
  private val fusValue: CwmFusRunAccessLevel,
) : AccessLevelMarker {
  Disabled(CwmFusRunAccessLevel.Disabled),
  Readonly(CwmFusRunAccessLevel.Readonly),
  FullAccess(CwmFusRunAccessLevel.FullAccess),
  ;

  fun toFusValue(): CwmFusRunAccessLevel = fusValue
}
