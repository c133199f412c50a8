// Stand-in for the IntelliJ Platform's DaemonCodeAnalyzer: a restart of highlighting is handed to the listeners (the host's
// part: annotating the file again), with the file, or null for every file.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import java.util.concurrent.CopyOnWriteArrayList

class DaemonCodeAnalyzer {
    val restartListeners: MutableList<(PsiFile?) -> Unit> = CopyOnWriteArrayList()

    fun restart() = restartListeners.forEach { it(null) }

    fun restart(file: PsiFile) = restartListeners.forEach { it(file) }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): DaemonCodeAnalyzer = project.getService(DaemonCodeAnalyzer::class.java)
    }
}
