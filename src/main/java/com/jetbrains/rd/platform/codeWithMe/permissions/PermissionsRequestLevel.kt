/*
 * Access a permission request can ask for, FULL_ACCESS or EDIT_FILES, each mapped one-to-one to
 * its statistics enum by toFusValue.
 */
package com.jetbrains.rd.platform.codeWithMe.permissions

import com.intellij.platform.split.statistics.CwmFusPermissionsRequestLevel

enum class PermissionsRequestLevel(
  private val fusValue: CwmFusPermissionsRequestLevel,
) {
  FULL_ACCESS(CwmFusPermissionsRequestLevel.FULL_ACCESS),
  EDIT_FILES(CwmFusPermissionsRequestLevel.EDIT_FILES),
  ;

  fun toFusValue(): CwmFusPermissionsRequestLevel = fusValue
}
