package com.jetbrains.rd.platform.codeWithMe.lang

import kotlinx.serialization.Serializable

/**
 * Only a holder for ModulesInfo; the class itself has no members.
 */
class RdLanguageSplitHelper {
  companion object {
    /** What [RdLanguageSplitRpc.getModulesInfo] answers for a backend plug-in. */
    @Serializable
    class ModulesInfo
  }
}
