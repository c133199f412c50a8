/*
 * Packages one inlay hint as a suspending function: invoked with a server, it asks that server's
 * text document service to resolve the hint.
 */
package dev.j_a.ide.lsp.features.inlayHints

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.services.LanguageServer

internal class ResolveInlayHint(val hint: InlayHint) : suspend (SuspendingLanguageServer<out LanguageServer>) -> InlayHint? {
    override suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): InlayHint? {
        return server.textDocumentService.resolveInlayHint(hint)
    }
}
