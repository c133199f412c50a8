// Stand-in for the IntelliJ Platform's hierarchy views: a provider finds the target, a browser shows its tree.
package com.intellij.ide.hierarchy

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

open class HierarchyNodeDescriptor(val project: Project, val parentDescriptor: HierarchyNodeDescriptor?, val isBase: Boolean) {
    open val presentableText: String get() = toString()
}

abstract class HierarchyTreeStructure(val project: Project, val baseDescriptor: HierarchyNodeDescriptor) {
    abstract fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<Any>
}

class HierarchyBrowser(val treeStructure: HierarchyTreeStructure)

interface HierarchyProvider {
    fun getTarget(dataContext: DataContext): PsiElement?
    fun createHierarchyBrowser(target: PsiElement): HierarchyBrowser
    /**
     * This stub gives browserActivated an empty default body, whereas the platform's interface
     * declares it abstract, so every provider must implement it there.
     */
    fun browserActivated(hierarchyBrowser: HierarchyBrowser) {}
}
