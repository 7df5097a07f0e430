package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.util.ClassExtension

/**
 * The focus handlers by the node class they serve, from the extension point that plugin.xml declares.
 */
object UserFocusHandlerRegistry : ClassExtension<UserFocusHandler<*, *>>("com.jetbrains.codeWithMe.userFocusHandler") {
  /**
   * Lets Java callers reach the object through a static getInstance call.
   */
  @JvmStatic fun getInstance(): UserFocusHandlerRegistry = this
}
