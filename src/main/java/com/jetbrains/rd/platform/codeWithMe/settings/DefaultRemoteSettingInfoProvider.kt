/*
 * Supplies a fixed table that gives each listed settings key a RemoteSettingInfo with a
 * synchronization Direction between frontend and backend, or DoNotSynchronize. The table is built
 * inline by one override with no inputs or state, so every call yields the same entries.
 */
package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.ide.settings.RemoteSettingInfo
import com.intellij.ide.settings.RemoteSettingInfo.Direction
import com.intellij.ide.settings.RemoteSettingInfoProvider

/**
 * Has no fields; all of its behavior is the single override below.
 */
class DefaultRemoteSettingInfoProvider : RemoteSettingInfoProvider {
  /**
   * mapOf builds a new read-only map on each call, keeps the listed order and keeps only the last
   * value for a repeated key, so adding a key already present would silently replace the earlier
   * entry. Some keys appear both bare and with a dotted suffix under different directions:
   * MarkdownSettings is InitialFromBackend while MarkdownSettings.fontSize is InitialFromFrontend,
   * and XDebuggerSettings.debuggers is OnlyFromBackend while XDebuggerSettings is
   * InitialFromFrontend. These are distinct map keys.
   */
  override fun getRemoteSettingsInfo(): Map<String, RemoteSettingInfo> = mapOf(
    "MarkdownSettings" to RemoteSettingInfo(Direction.InitialFromBackend),
    "MarkdownSettings.fontSize" to RemoteSettingInfo(Direction.InitialFromFrontend),
    "MarkdownExtensionsSettings" to RemoteSettingInfo(Direction.InitialFromFrontend),
    "MarkdownCodeInsightSettings" to RemoteSettingInfo(Direction.InitialFromFrontend),
    "NotificationConfiguration" to RemoteSettingInfo(Direction.InitialFromFrontend),
    "ConsoleFoldingSettings" to RemoteSettingInfo(Direction.InitialFromFrontend),
    "XDebuggerSettings" to RemoteSettingInfo(Direction.InitialFromFrontend),
    "XDebuggerSettings.debuggers" to RemoteSettingInfo(Direction.OnlyFromBackend),
    "GeneralSettings" to RemoteSettingInfo(Direction.InitialFromFrontend),
    "UISettings.CONSOLE_COMMAND_HISTORY_LIMIT" to RemoteSettingInfo(Direction.InitialFromFrontend),
    "UISettings.OVERRIDE_CONSOLE_CYCLE_BUFFER_SIZE" to RemoteSettingInfo(Direction.InitialFromFrontend),
    "UISettings.CONSOLE_CYCLE_BUFFER_SIZE_KB" to RemoteSettingInfo(Direction.InitialFromFrontend),
    "UISettings.SORT_LOOKUP_ELEMENTS_LEXICOGRAPHICALLY" to RemoteSettingInfo(Direction.InitialFromFrontend),
    "UISettings.DIFFERENT_TOOLWINDOW_BACKGROUND" to RemoteSettingInfo(Direction.InitialFromFrontend),
    "UISettings.MARK_MODIFIED_TABS_WITH_ASTERISK" to RemoteSettingInfo(Direction.InitialFromFrontend),
    "com-intellij-ide-ui-customization-CustomActionsSchema" to RemoteSettingInfo(Direction.InitialFromFrontend),
    "CodeFoldingSettings" to RemoteSettingInfo(Direction.InitialFromFrontend),
    "CommandCompletion" to RemoteSettingInfo(Direction.InitialFromBackend),
    "CodeInsightSettings" to RemoteSettingInfo(Direction.InitialFromFrontend, true),
    "EditorSettings" to RemoteSettingInfo(Direction.InitialFromFrontend, true),
    "ReaderModeSettings" to RemoteSettingInfo(Direction.InitialFromBackend),
    "LocalizationStateService" to RemoteSettingInfo(Direction.DoNotSynchronize)
  )
}
