// Stand-in for the IntelliJ Platform's PSI modification tracker: the count grows with each change of any document.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicLong

class PsiModificationTracker {
    val modificationCount: Long get() = count.get()

    companion object {
        internal val count = AtomicLong()

        @JvmStatic
        fun getInstance(project: Project): PsiModificationTracker = project.getService(PsiModificationTracker::class.java)
    }
}
