/*
 * Serializable pair of a settings file name and its hash string.
 */
package com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync

import kotlinx.serialization.Serializable

@Serializable
class SettingsFileHash(
  val file: String,
  val hash: String,
)
