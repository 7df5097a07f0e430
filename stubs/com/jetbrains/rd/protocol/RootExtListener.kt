// Stand-in for the rd platform's extension that hears of each protocol model created for a client session.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.util.lifetime.Lifetime

interface RootExtListener<T> {
  companion object {
    val EP_NAME = ExtensionPointName<RootExtListener<*>>("com.intellij.rdct.rootExtListener")
  }

  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: T)
}
