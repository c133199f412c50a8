package dev.j_a.ide.lsp.api.features.hierarchy

import org.eclipse.lsp4j.Range

/** An item of a server's hierarchy: a symbol with where it is. */
interface LanguageServerHierarchyItem {
    val name: String
    val detail: String?
    val uri: String
    val selectionRange: Range
}
