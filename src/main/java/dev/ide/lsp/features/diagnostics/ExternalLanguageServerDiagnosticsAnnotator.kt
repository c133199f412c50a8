/*
 * Turns language server diagnostics into editor annotations through the three phases of an
 * external annotator. collectInformation records the file with the document version seen in the
 * editor. doAnnotate blocks cancellably on CollectAnnotatorDiagnostics, which is handed this
 * annotator. apply draws the result only if the document still has the recorded version. Quick
 * fixes travel with each diagnostic in DiagnosticWithFixes, so apply makes no server calls.
 */
package dev.ide.lsp.features.diagnostics

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.ide.lsp.features.codeAction.LanguageServerCodeActionAdapter
import dev.ide.lsp.features.codeAction.LanguageServerPlaceholderIntention
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/** The file and the version of its document whose diagnostics are wanted. */
class AnnotatorInputData(val file: PsiFile, val documentIdentifier: VersionedTextDocumentIdentifier)

/** A diagnostic with the quick fixes its server offers for it. */
data class DiagnosticWithFixes(val diagnostic: Diagnostic, val fixes: List<LanguageServerCodeActionAdapter>)

/** The diagnostics of each server for a version of a document. */
class AnnotatorDiagnostics(
    val documentIdentifier: VersionedTextDocumentIdentifier,
    val diagnostics: Map<LanguageServerConfigurationId, List<DiagnosticWithFixes>>,
)

/** Shows every server's diagnostics for the file, with severity, range, message and quick fixes. */
class ExternalLanguageServerDiagnosticsAnnotator : ExternalAnnotator<AnnotatorInputData, AnnotatorDiagnostics>() {
    /**
     * Runs before the background phase; the version taken here is the one apply later compares
     * with the document.
     */
    override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean) =
        AnnotatorInputData(file, DocumentUri.of(file.virtualFile).asVersionedIdentifier(editor.document))

    override fun doAnnotate(collectedInfo: AnnotatorInputData): AnnotatorDiagnostics = runBlockingCancellable {
        // The file's project and virtual file are passed along with this annotator.
        // runBlockingCancellable lets a cancelled highlighting pass stop the wait.
        CollectAnnotatorDiagnostics(collectedInfo.file.project, collectedInfo.file.virtualFile, collectedInfo, this@ExternalLanguageServerDiagnosticsAnnotator)()
    }

    suspend fun loadDiagnosticsCodeActions(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        file: VirtualFile,
        documentIdentifier: VersionedTextDocumentIdentifier,
        diagnostics: List<Diagnostic>,
    ): List<DiagnosticWithFixes> {
        // Checked once for the file, not per diagnostic. When false, every diagnostic gets an
        // empty fix list and nothing is fetched.
        val canFix = configuration.isSupported(file, ServerFeatures.TextDocument.codeAction, ClientFeatures.TextDocument.codeAction)
        // Without a PSI file the diagnostics themselves are dropped, not only their fixes.
        val psiFile = com.intellij.psi.PsiManager.getInstance(project).findFile(file) ?: return emptyList()
        // There is one fetch per diagnostic, limited to its range, with only that diagnostic as
        // context and only quick fixes asked for; ten diagnostics mean ten fetches.
        return diagnostics.map { diagnostic ->
            DiagnosticWithFixes(diagnostic, if (canFix) LanguageServerPlaceholderIntention.fetch(configuration, psiFile, diagnostic.range, listOf(diagnostic), listOf(CodeActionKind.QuickFix)) else emptyList())
        }
    }

    override fun apply(file: PsiFile, annotationResult: AnnotatorDiagnostics, holder: AnnotationHolder) {
        val document = file.fileDocument
        // Results computed for an older version are thrown away, since their ranges may no longer
        // fit the text.
        if (DocumentUri.lspVersionOf(document) != annotationResult.documentIdentifier.version) return
        for ((id, diagnostics) in annotationResult.diagnostics) {
            // A server configuration that can no longer be found is skipped together with all its
            // diagnostics.
            val configuration = id.find(file.project) ?: continue
            for ((diagnostic, fixes) in diagnostics) {
                // Information and a missing severity both fall to WEAK_WARNING, while Hint shows
                // as INFORMATION.
                val severity = when (diagnostic.severity) {
                    DiagnosticSeverity.Error -> HighlightSeverity.ERROR
                    DiagnosticSeverity.Warning -> HighlightSeverity.WARNING
                    DiagnosticSeverity.Hint -> HighlightSeverity.INFORMATION
                    else -> HighlightSeverity.WEAK_WARNING
                }
                // Each server's own position encoding turns the protocol range into document
                // offsets.
                val builder = holder.newAnnotation(severity, diagnostic.message)
                    .range(configuration.positionEncoding.rangeToTextRange(document, diagnostic.range))
                // Each fix is wrapped in a placeholder intention so that it shows among the
                // annotation's quick fixes.
                fixes.forEach { builder.withFix(LanguageServerPlaceholderIntention(it)) }
                builder.create()
            }
        }
    }
}
