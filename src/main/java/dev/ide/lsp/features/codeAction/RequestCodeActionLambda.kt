/*
 * Wraps a codeAction/resolve call as a suspending function over the server, asking it to fill in
 * the missing details of the adapter's code action. The resolved action may come back null.
 */
package dev.ide.lsp.features.codeAction

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.services.LanguageServer

internal class RequestCodeActionLambda(
    private val configuration: LanguageServerConfiguration<*>,
    private val adapter: LanguageServerCodeActionAdapter,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> CodeAction? {
    override suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) =
        server.textDocumentService.resolveCodeAction(adapter.codeAction)
}
