/*
 * Sends a semantic-tokens delta request for one document to a language server, passing the result
 * id of an earlier response so the server can reply with edits instead of the whole token set.
 */
package dev.app.ide.lsp.features.semanticToken

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Both values go into the request params unchanged; the previous result id must come from an
 * earlier tokens response for this same document.
 */
internal class SemanticTokensDeltaRequest(
    private val identifier: TextDocumentIdentifier,
    private val previousResultId: String,
){
    suspend operator fun invoke(
        server: SuspendingLanguageServer<out LanguageServer>
    ): Either<SemanticTokens, SemanticTokensDelta> {
        // The left side is a complete SemanticTokens and the right side a SemanticTokensDelta, so
        // callers must handle both.
        return server.textDocumentService
            .semanticTokensFullDelta(
                SemanticTokensDeltaParams(
                    identifier,
                    previousResultId
                )
            )
    }
}
