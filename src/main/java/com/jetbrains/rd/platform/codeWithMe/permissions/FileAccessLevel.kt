/*
 * File permission with two levels, Readonly or FullAccess and no Disabled step, each paired with a
 * statistics value returned by toFusValue.
 */
package com.jetbrains.rd.platform.codeWithMe.permissions

import com.intellij.platform.split.statistics.CwmFusFileAccessLevel
import com.jetbrains.rd.actions.AccessLevelMarker

enum class FileAccessLevel(
  private val fusValue: CwmFusFileAccessLevel,
) : AccessLevelMarker {
  Readonly(CwmFusFileAccessLevel.Readonly),
  FullAccess(CwmFusFileAccessLevel.FullAccess),
  ;

  fun toFusValue(): CwmFusFileAccessLevel = fusValue
}
