/*
 * Gathers document links for one document from each configured language server, one request per
 * configuration in sequence, keying non-empty results by configuration id.
 */
package dev.ide.lsp.features.documentLink

import dev.j_a.ide.lsp.api.LanguageServerManager
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

internal class DocumentLinkAnnotatorCollector(
    private val input: DocumentLinkAnnotatorInput,
    private val identifier: VersionedTextDocumentIdentifier,
) {
    suspend fun collect(): DocumentLinkAnnotatorData =
        input.configurations.mapNotNull { configurationId ->
            val configuration = LanguageServerManager.getInstance(input.project)
                .findServerConfiguration(configurationId) ?: return@mapNotNull null
            val links = configuration.sendRequestAsync {
                DocumentLinkRequest(identifier).invoke(it)
            }
            // servers without any links are left out of the result
            if (links.isNullOrEmpty()) return@mapNotNull null
            configurationId to links
        }.let { links -> DocumentLinkAnnotatorData(input.documentIdentifier, links.toMap()) }
}
