package dev.ide.lsp.features.codeAction

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.services.LanguageServer

internal class RequestCodeActionLambda(
    private val configuration: LanguageServerConfiguration<*>,
    private val adapter: LanguageServerCodeActionAdapter,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> CodeAction? {
    // Resolves through the configuration's own server rather than the one passed in
    override suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) =
        configuration.server.textDocumentService.resolveCodeAction(adapter.codeAction)
}
