// Stand-in for the IntelliJ Platform: write commands run on the EDT; the names of the commands run are recorded.
package com.intellij.openapi.command

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.EdtQueue
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WriteCommandAction {
    /** The names of the commands run, in order. */
    val commands: MutableList<String?> = java.util.concurrent.CopyOnWriteArrayList()

    @JvmStatic
    fun runWriteCommandAction(project: Project?, commandName: String?, groupId: String?, runnable: Runnable, vararg files: Any?) {
        EdtQueue.invokeAndWait {
            commands += commandName
            runnable.run()
        }
    }
}

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T =
    withContext(Dispatchers.EDT) {
        WriteCommandAction.commands += commandName
        action()
    }
