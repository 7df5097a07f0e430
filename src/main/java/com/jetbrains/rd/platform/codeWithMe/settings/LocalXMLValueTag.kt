package com.jetbrains.rd.platform.codeWithMe.settings

import com.intellij.platform.settings.SettingTag

/** Marks a value read from this side's own XML storage: only the first one is taken. */
object LocalXMLValueTag : SettingTag
