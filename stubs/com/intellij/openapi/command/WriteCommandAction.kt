// Stand-in for the IntelliJ Platform: write commands run on the EDT.
package com.intellij.openapi.command

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.EdtQueue
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WriteCommandAction {
    @JvmStatic
    fun runWriteCommandAction(project: Project?, commandName: String?, groupId: String?, runnable: Runnable, vararg files: Any?) {
        // Just runs on the EDT, with no command, undo or write lock.
        EdtQueue.invokeAndWait(runnable)
    }
}

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T =
    withContext(Dispatchers.EDT) { action() }
