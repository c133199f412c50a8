/*
 * Resolves a code action and carries it out. The action is resolved through the server when
 * supported, its edit is applied on the event dispatch thread, and then any attached command is
 * run through LanguageServerCommand.
 */
package dev.ide.lsp.features.codeAction

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.command.LanguageServerCommand
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.ExecuteCommandParams

internal class ResolveCodeActionLambda(
    private val configuration: LanguageServerConfiguration<*>,
    private val file: PsiFile?,
    private val adapter: LanguageServerCodeActionAdapter,
    private val project: Project,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Resolve the action through the server when both sides support it, else use it as is
        val codeAction = when {
            // Support is checked against the file's virtual file, which is null when no file was
            // given.
            configuration.isSupported(
                file?.virtualFile,
                ServerFeatures.TextDocument.codeActionResolve,
                ClientFeatures.TextDocument.codeActionResolve,
            ) ->
                configuration.sendRequestAsync { RequestCodeActionLambda(configuration, adapter)(it) }
            else -> adapter.codeAction
        } ?: return
        withContext(Dispatchers.EDT) { ApplyCodeActionEditLambda(codeAction, project, configuration)() }
        // The command runs only after the edit has been applied, so it works on the edited
        // documents.
        if (codeAction.command != null) {
            LanguageServerCommand.executeCommand(
                configuration,
                ExecuteCommandParams(codeAction.command.command, codeAction.command.arguments),
            )
        }
    }
}
