/*
 * Declares plain enums naming permission modes, requested permission levels, and the access levels
 * for files, runs, terminals and tool windows.
 */
package com.intellij.platform.split.statistics

enum class CwmFusPermissionsMode { Readonly, EditFiles, FullAccess, Custom }

enum class CwmFusPermissionsRequestLevel { FULL_ACCESS, EDIT_FILES }

enum class CwmFusFileAccessLevel { Readonly, FullAccess }

enum class CwmFusRunAccessLevel { Disabled, Readonly, FullAccess }

enum class CwmFusTerminalAccessLevel { Disabled, Readonly, FullAccess }

enum class CwmFusToolWindowAccessLevel { Disabled, Readonly, FullAccess }
