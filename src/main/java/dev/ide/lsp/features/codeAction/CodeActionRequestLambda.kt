/*
 * Packages a code action request as a suspending function object that can be run against whichever
 * language server is passed to it.
 */
package dev.ide.lsp.features.codeAction

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

internal class CodeActionRequestLambda(private val params: CodeActionParams) :
  suspend (SuspendingLanguageServer<out LanguageServer>) -> List<Either<Command, CodeAction>>? {
  /**
   * The server's answer is returned unchanged, so a null result stays null.
   */
  override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<Either<Command, CodeAction>>? = server.textDocumentService.codeAction(params)
}
