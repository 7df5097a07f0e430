// Stand-in for the platform's AppMode: whether this process is a remote-development host, from the idea.remote.dev.host property.
package com.intellij.idea

object AppMode {
  @JvmStatic fun isRemoteDevHost(): Boolean = System.getProperty("idea.remote.dev.host").toBoolean()
}
