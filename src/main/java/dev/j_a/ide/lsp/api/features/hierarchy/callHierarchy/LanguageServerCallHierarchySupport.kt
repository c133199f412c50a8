package dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy

import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem

/** How the call hierarchy presents a server's items. */
open class LanguageServerCallHierarchySupport {
    open fun getPresentableText(item: LanguageServerHierarchyItem): String =
        item.name + (item.detail?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: "")
}
