package com.intellij.platform.split.lang

import kotlinx.serialization.Serializable

/** One element of the flow [LanguageSubstitutionRemoteApi.getFileLanguageUpdates] returns. */
@Serializable
class FileLanguageUpdate
