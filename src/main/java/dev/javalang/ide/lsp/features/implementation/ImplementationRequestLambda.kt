/*
 * Sends an LSP implementation request for one document position and returns the server's reply as
 * either plain locations or location links.
 */
package dev.javalang.ide.lsp.features.implementation

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The URI is wrapped as a text document identifier, and the position is passed through unchanged.
 */
internal suspend fun SuspendingLanguageServer<out LanguageServer>.implementationRequest(
    uri: DocumentUri,
    position: Position,
): Either<List<Location>, List<LocationLink>> =
    textDocumentService.implementation(
        ImplementationParams(uri.asIdentifier(), position),
    )
