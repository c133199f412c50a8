// Stand-in for the IntelliJ Platform's search scopes: a scope is a set of folders.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

open class SearchScope(private val roots: List<Path>) {
    open fun contains(file: VirtualFile): Boolean = roots.any { file.toNioPath.startsWith(it) }
}

class GlobalSearchScope(roots: List<Path>) : SearchScope(roots) {
    companion object {
        @JvmStatic
        fun projectScope(project: Project) = GlobalSearchScope(listOf(Path.of(project.basePath).toAbsolutePath().normalize()))
    }
}
