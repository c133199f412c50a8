/*
 * Sends one LSP documentLink request for the versioned document identifier it holds and returns
 * the server's answer unchanged.
 */
package dev.ide.lsp.features.documentLink

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DocumentLink
import org.eclipse.lsp4j.DocumentLinkParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

internal class DocumentLinkRequest(
    private val identifier: VersionedTextDocumentIdentifier,
) {
    /**
     * A null reply from the server reaches the caller, which treats it like an empty list.
     */
    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<DocumentLink>? =
        server.textDocumentService.documentLink(DocumentLinkParams(identifier))
}
