// Stand-in for the IntelliJ Platform's project start-up: opening a project runs the registered activities.
package com.intellij.openapi.startup

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

interface ProjectActivity {
    suspend fun execute(project: Project)

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity")
    }
}

object ProjectManager {
    fun openProject(basePath: String): Project {
        val project = Project(java.nio.file.Path.of(basePath).toAbsolutePath().normalize().toString())
        // Runs the activities in turn before returning, unlike the platform, which runs them in
        // the background after opening.
        runBlocking { ProjectActivity.EP_NAME.extensionList.forEach { it.execute(project) } }
        return project
    }
}
