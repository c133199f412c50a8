/*
 * Offers language servers' code actions as IDE intentions. collect takes the selection, or an
 * empty range at the caret, and asks every server that supports code actions for the actions
 * there, passing the diagnostics of that server which overlap the range. Disabled actions are
 * dropped, and each remaining one becomes an intention. LanguageServerCodeActionAdapter turns a
 * bare Command into a CodeAction so that the intention always deals with a CodeAction. Invoking an
 * intention runs ResolveCodeActionLambda under modal progress through IntentionInvokeLambda.
 */
package dev.ide.lsp.features.codeAction

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiFile
import dev.ide.lsp.features.diagnostics.LanguageServerDiagnosticService
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.positionEncoding.textRangeToRange
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** A code action of a server's; a bare command is held as an action that only runs it. */
class LanguageServerCodeActionAdapter(val configuration: LanguageServerConfiguration<*>, action: Either<Command, CodeAction>) {
    /**
     * A bare command becomes an action with the command's title whose only content is that
     * command.
     */
    val codeAction: CodeAction = if (action.isRight) action.right else CodeAction(action.left.title).apply { command = action.left }
}

/**
 * The IDE's intention for one of a server's code actions: invoking it resolves the action where both sides
 * support that, applies its edit and runs its command.
 */
class LanguageServerPlaceholderIntention(private val adapter: LanguageServerCodeActionAdapter) : IntentionAction {
    /**
     * The title is what the IDE lists and what the example's codeAction job matches against.
     */
    override fun getText(): String = adapter.codeAction.title
    override fun getFamilyName(): String = adapter.configuration.id.value
    /**
     * Any disabled reason hides the intention.
     */
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = adapter.codeAction.disabled == null

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        // Blocks under a modal progress dialog while the suspend work runs. A null file or editor
        // throws.
        runWithModalProgressBlocking(project, getText()) { IntentionInvokeLambda(this@LanguageServerPlaceholderIntention, project, file!!, editor!!)(this) }
    }

    suspend fun invokeIntention(project: Project, file: PsiFile, editor: Editor) {
        // Resolving and applying the action is delegated with the adapter's own server
        // configuration.
        ResolveCodeActionLambda(adapter.configuration, file, adapter, project)()
    }

    /**
     * fetch wraps each returned command or action in an adapter for its server. A null response
     * becomes an empty list.
     */
    companion object {
        /** The servers' code actions for the selection, or the caret; a failing server offers none. */
        fun collect(project: Project, editor: Editor, file: PsiFile): List<LanguageServerPlaceholderIntention> {
            val selection = editor.selectionModel
            // Without a selection, the range is empty at the caret.
            val range = if (selection.hasSelection()) TextRange(selection.selectionStart, selection.selectionEnd)
            else TextRange(editor.caretModel.offset, editor.caretModel.offset)
            val configurations = LanguageServerManager.getInstance(project)
                .findServerConfigurations { isSupported(file.virtualFile, ServerFeatures.TextDocument.codeAction, ClientFeatures.TextDocument.codeAction) }
            return runBlockingCancellable {
                // Diagnostics are looked up by server configuration id, so each server receives
                // only its own.
                val diagnostics = LanguageServerDiagnosticService.getInstance(project).diagnostics(file.virtualFile)
                configurations.flatMap { configuration ->
                    val encoding = configuration.positionEncoding
                    // Ranges are inclusive at both ends, so touching counts as overlapping: a
                    // diagnostic covering 10..15 matches a caret at 15.
                    val overlapping = diagnostics[configuration.id].orEmpty().filter { d ->
                        encoding.rangeToTextRange(editor.document, d.range).let { it.startOffset <= range.endOffset && range.startOffset <= it.endOffset }
                    }
                    // The IDE range is converted with this server's own position encoding before
                    // the request is built.
                    fetch(configuration, file, encoding.textRangeToRange(editor.document, range), overlapping)
                }.filter { it.codeAction.disabled == null }.map { LanguageServerPlaceholderIntention(it) }
            }
        }

        /** The code actions for [range]; with [only], just those kinds. */
        suspend fun fetch(configuration: LanguageServerConfiguration<*>, file: PsiFile, range: org.eclipse.lsp4j.Range, diagnostics: List<Diagnostic>, only: List<String>? = null) =
            FetchCodeActionsLambda(configuration, CodeActionParams(DocumentUri.of(file.virtualFile).asIdentifier(), range, CodeActionContext(diagnostics, only)))()
                .orEmpty().map { LanguageServerCodeActionAdapter(configuration, it) }
    }
}
