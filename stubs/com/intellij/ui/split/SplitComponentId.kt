// Stand-in for the platform's serializable id of a component shown across the split.
package com.intellij.ui.split

import kotlinx.serialization.Serializable

@Serializable
class SplitComponentId
