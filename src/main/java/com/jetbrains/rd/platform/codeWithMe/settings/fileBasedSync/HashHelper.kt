package com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync

import com.intellij.util.io.DigestUtil
import com.intellij.util.io.hashToHexString

object HashHelper {
  /**
   * Calculates hash of the settings file content, empty for empty content
   */
  fun calculateSettingsFileHash(content: ByteArray): String {
    // Empty content yields "" rather than the MD5 of nothing, so an empty hash marks empty
    // content.
    if (content.isEmpty()) {
      return ""
    }
    return hashToHexString(content, DigestUtil.md5())
  }
}
