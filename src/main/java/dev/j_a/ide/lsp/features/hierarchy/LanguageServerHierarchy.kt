/*
 * Adapts server hierarchy items to the IDE's hierarchy tree. Each node wraps one item and takes
 * its text from the support object. The tree structure expands a node by blocking cancellably on
 * the subclass's suspend getChildElements. It wraps every returned item in a child node that
 * shares the same support.
 */
package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport

/** A node of a hierarchy tree: one item of the server's. */
class LanguageServerHierarchyNodeDescriptor(
    project: Project,
    parent: HierarchyNodeDescriptor?,
    val item: LanguageServerHierarchyItem,
    private val support: LanguageServerCallHierarchySupport,
) : HierarchyNodeDescriptor(project, parent, parent == null) {
    override val presentableText: String get() = support.getPresentableText(item)
}

/** A hierarchy tree whose children come from one server. */
abstract class AbstractLanguageServerTreeStructure(
    project: Project,
    private val configuration: LanguageServerConfiguration<*>,
    private val adapter: LanguageServerCallHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor,
) : HierarchyTreeStructure(project, baseNodeDescriptor) {
    fun configuration(): LanguageServerConfiguration<*> = configuration

    abstract suspend fun getChildElements(item: LanguageServerHierarchyItem): List<LanguageServerHierarchyItem>

    override fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<Any> {
        // The cast holds for the base node and for every child built below, since all are
        // LanguageServerHierarchyNodeDescriptor.
        val item = (descriptor as LanguageServerHierarchyNodeDescriptor).item
        // Blocks the tree-building thread until the children arrive, and cancelling the progress
        // cancels the server call.
        return runBlockingCancellable { getChildElements(item) }
            .map { LanguageServerHierarchyNodeDescriptor(project, descriptor, it, adapter) }
            .toTypedArray()
    }
}
