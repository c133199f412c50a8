/*
 * Lists the callers of a language-server call hierarchy item: when a node is expanded, the server
 * is asked for its incoming calls and each caller becomes a child node.
 */
package dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import dev.j_a.ide.lsp.features.hierarchy.AbstractLanguageServerTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams

/**
 * Call hierarchy tree whose children are the callers (incoming calls) of an item.
 */
class CallerTreeStructure(
    project: Project,
    configuration: LanguageServerConfiguration<*>,
    adapter: LanguageServerCallHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor
) : AbstractLanguageServerTreeStructure(project, configuration, adapter, baseNodeDescriptor) {

    override suspend fun getChildElements(item: LanguageServerHierarchyItem): List<LanguageServerHierarchyItem> {
        // Items are expected to be CallHierarchyItemAdapter instances; any other type throws
        // ClassCastException here, and the cast exposes the wrapped lsp4j item.
        item as CallHierarchyItemAdapter
        // A null response becomes an empty list, so the node shows no children; otherwise each
        // incoming call's `from` side, the caller, is wrapped as a child.
        return configuration().sendRequestAsync {
            it.textDocumentService.incomingCalls(CallHierarchyIncomingCallsParams(item.item))
        }
            ?.map { CallHierarchyItemAdapter(it.from) }
            ?: listOf()
    }

}
