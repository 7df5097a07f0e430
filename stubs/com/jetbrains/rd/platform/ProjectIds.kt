// Stand-in for the rd platform's project ids: an open project is named by its folder.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.ide.model.RdProjectId

fun Project.getRdProjectId(): RdProjectId = RdProjectId(basePath ?: name)

fun RdProjectId.toProjectOrNull(): Project? = ProjectManager.getInstance().openProjects.firstOrNull { it.getRdProjectId() == this }
