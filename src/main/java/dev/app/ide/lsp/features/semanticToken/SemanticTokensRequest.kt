/*
 * Asks a language server for the full semantic tokens of one document and returns what the server
 * sends, which may be null.
 */
package dev.app.ide.lsp.features.semanticToken

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

internal class SemanticTokensRequest(
    private val identifier: TextDocumentIdentifier,
){
    /**
     * No previous result id is sent, so the server answers with a complete token set rather than
     * edits.
     */
    suspend operator fun invoke(
        server: SuspendingLanguageServer<out LanguageServer>
    ): SemanticTokens? {
        return server.textDocumentService
            .semanticTokensFull(
                SemanticTokensParams(
                    identifier,
                )
            )
    }
}
