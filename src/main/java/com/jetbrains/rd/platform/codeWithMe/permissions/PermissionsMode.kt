/*
 * Named permission presets shown to users. Each has a localized title, an optional description, an
 * icon and a statistics value. Readonly, EditFiles and FullAccess set all four access levels:
 * file, terminal, run and tool window. Custom leaves all four null, so anything reading them must
 * handle null.
 */
package com.jetbrains.rd.platform.codeWithMe.permissions

import com.intellij.icons.AllIcons
import com.intellij.platform.split.statistics.CwmFusPermissionsMode
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import javax.swing.Icon
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls

@ApiStatus.Internal
enum class PermissionsMode(
  @Nls private val titleKey: String,
  @Nls private val descriptionKey: String?,
  val icon: Icon,
  val fileAccess: FileAccessLevel?,
  val terminalAccess: TerminalAccessLevel?,
  val runAccess: RunAccessLevel?,
  val toolWindowAccess: ToolWindowAccessLevel?,
  private val fusValue: CwmFusPermissionsMode,
) {
  Readonly(
    "permission.mode.readonly",
    "permission.mode.readonly.description",
    AllIcons.CodeWithMe.CwmPermissionView,
    FileAccessLevel.Readonly, TerminalAccessLevel.Disabled, RunAccessLevel.Readonly, ToolWindowAccessLevel.Disabled, CwmFusPermissionsMode.Readonly,
  ),
  /**
   * Differs from Readonly only in file access, which becomes FullAccess; terminal, run and tool
   * window access stay as in Readonly.
   */
  EditFiles(
    "permission.mode.editfiles",
    "permission.mode.editfiles.description",
    AllIcons.CodeWithMe.CwmPermissionEdit,
    FileAccessLevel.FullAccess, TerminalAccessLevel.Disabled, RunAccessLevel.Readonly, ToolWindowAccessLevel.Disabled, CwmFusPermissionsMode.EditFiles,
  ),
  FullAccess(
    "permission.mode.fullaccess",
    "permission.mode.fullaccess.description",
    AllIcons.CodeWithMe.CwmPermissionFull,
    FileAccessLevel.FullAccess, TerminalAccessLevel.FullAccess, RunAccessLevel.FullAccess, ToolWindowAccessLevel.FullAccess, CwmFusPermissionsMode.FullAccess,
  ),
  /**
   * Has no description key, so getDescription returns null for this preset.
   */
  Custom(
    "permission.mode.custom",
    null,
    AllIcons.Actions.Edit,
    null, null, null, null, CwmFusPermissionsMode.Custom,
  ),
  ;

  /**
   * Looks titleKey up in the bundle on every call instead of storing the text.
   */
  fun getTitle(): String = PlatformSplitBundle.message(titleKey)

  fun getDescription(): String? = descriptionKey?.let { PlatformSplitBundle.message(it) }

  fun toFusValue(): CwmFusPermissionsMode = fusValue
}
