/*
 * Offers the language server rename as a renamer when any server of the current file supports
 * rename or linked editing ranges; the choice between the two is left to
 * LanguageServerChoosingRenamer.
 */
package dev.ide.lsp.features.rename

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

/** Offers the language server rename where a server of the file renames or links editing ranges. */
class LanguageServerRenamerFactory : RenamerFactory {
    override fun createRenamers(dataContext: DataContext): Collection<Renamer> {
        // Without a project or a virtual file in the context, no renamer is offered.
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return emptyList()
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return emptyList()
        val servers = LanguageServerManager.getInstance(project).findServerConfigurations {
            isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename) ||
                isSupported(file, ServerFeatures.TextDocument.linkedEditingRange, ClientFeatures.TextDocument.linkedEditingRanges)
        }
        // One renamer serves all such servers, not one per server.
        return if (servers.isEmpty()) emptyList() else listOf(LanguageServerChoosingRenamer(dataContext))
    }
}
