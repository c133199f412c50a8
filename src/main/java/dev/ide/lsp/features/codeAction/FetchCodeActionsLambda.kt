/*
 * Sends a code action request built from the given parameters through the configured server
 * connection. It returns the server's mix of commands and code actions, or null when the request
 * throws.
 */
package dev.ide.lsp.features.codeAction

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either

internal class FetchCodeActionsLambda(
    private val configuration: LanguageServerConfiguration<*>,
    private val params: CodeActionParams,
) : suspend () -> List<Either<Command, CodeAction>>? {
    override suspend operator fun invoke() =
        tryRequest { configuration.sendRequestAsync { CodeActionRequestLambda(params)(it) } }

    private inline fun <T> tryRequest(task: () -> T): T? {
        return try {
            task()
        } catch (e: Exception) {
            configuration.logger.warnInProduction(e)
            null
        }
    }
}
