/*
 * Applies a code action's workspace edit inside a write command named after the action's title,
 * using the server's position encoding. It is a suspending function object, and the shown caller
 * runs it on the EDT.
 */
package dev.ide.lsp.features.codeAction

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.ide.lsp.impl.WorkspaceEditApplier
import org.eclipse.lsp4j.CodeAction

internal class ApplyCodeActionEditLambda(
    private val action: CodeAction,
    private val project: Project,
    private val configuration: LanguageServerConfiguration<*>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Actions that carry only a command skip this step, and no write command is opened.
        if (action.edit != null) {
            WriteCommandAction.runWriteCommandAction(project, action.title, null, Runnable { applyEdit(configuration, action) })
        }
    }

    private fun applyEdit(configuration: LanguageServerConfiguration<*>, action: CodeAction) {
        WorkspaceEditApplier.applyEdit(
            configuration.positionEncoding,
            action.edit,
        )
    }
}
