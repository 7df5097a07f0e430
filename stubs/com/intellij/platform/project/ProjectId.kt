// Stand-in for the platform's serializable id of a project across the split.
package com.intellij.platform.project

import kotlinx.serialization.Serializable

@Serializable
class ProjectId
