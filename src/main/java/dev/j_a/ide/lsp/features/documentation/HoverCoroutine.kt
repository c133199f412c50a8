/*
 * Wraps the text document service so a hover request can be sent from a document URI and a
 * position.
 */
package dev.j_a.ide.lsp.features.documentation

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.services.LanguageServer

// Sends a textDocument/hover request for the given document and position.
internal suspend fun SuspendingLanguageServer<out LanguageServer>.hover(uri: DocumentUri, position: Position): Hover? {
    // The URI is turned into a text document identifier, which forms the request parameters
    // together with the position.
    return textDocumentService.hover(HoverParams(uri.asIdentifier(), position))
}
