/*
 * Shows server-provided document links as hyperlink-styled regions through an external annotator.
 * collectInformation picks the servers that can give links and records the current document
 * version. doAnnotate blocks cancellably on DocumentLinkAnnotatorCollector. apply draws each
 * server's links only while the document still has the version they were asked for.
 */
package dev.ide.lsp.features.documentLink

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.DocumentLink
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/** The servers that have links for a document, and the version of the document they are asked about. */
class DocumentLinkAnnotatorInput(
    val project: Project,
    val configurations: List<LanguageServerConfigurationId>,
    val documentIdentifier: VersionedTextDocumentIdentifier,
)

/** The links of each server for a version of a document. */
class DocumentLinkAnnotatorData(
    val documentIdentifier: VersionedTextDocumentIdentifier,
    val links: Map<LanguageServerConfigurationId, List<DocumentLink>>,
)

/** Shows the servers' document links as link annotations over their ranges, with their targets. */
class DocumentLinkAnnotator : ExternalAnnotator<DocumentLinkAnnotatorInput, DocumentLinkAnnotatorData>() {
    override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): DocumentLinkAnnotatorInput? {
        val configurations = LanguageServerManager.getInstance(file.project)
            .findServerConfigurations { isSupported(file.virtualFile, ServerFeatures.TextDocument.documentLink, ClientFeatures.TextDocument.documentLink) }
        // Null makes the platform skip the later phases, so files without such servers cost no
        // request.
        if (configurations.isEmpty()) return null
        val identifier = DocumentUri.of(file.virtualFile).asVersionedIdentifier(editor.document)
        // Only configuration ids are carried to the background phase; apply looks them up again.
        return DocumentLinkAnnotatorInput(file.project, configurations.map { it.id }, identifier)
    }

    override fun doAnnotate(collectedInfo: DocumentLinkAnnotatorInput): DocumentLinkAnnotatorData =
        runBlockingCancellable { DocumentLinkAnnotatorCollector(collectedInfo, collectedInfo.documentIdentifier).collect() }

    override fun apply(file: PsiFile, annotationResult: DocumentLinkAnnotatorData, holder: AnnotationHolder) {
        val document = file.fileDocument
        // Links for an older version are dropped, since their ranges may not match the text any
        // more.
        if (DocumentUri.lspVersionOf(document) != annotationResult.documentIdentifier.version) return
        for ((id, links) in annotationResult.links) {
            // Servers that can no longer be found are skipped with all their links.
            val configuration = id.find(file.project) ?: continue
            for (link in links) {
                // A silent annotation carries no message, only the hyperlink attributes over the
                // range. The tooltip shows the target, else the link's tooltip, else an empty
                // text.
                holder.newSilentAnnotation(HighlightSeverity.INFORMATION)
                    .range(configuration.positionEncoding.rangeToTextRange(document, link.range))
                    .textAttributes("HYPERLINK")
                    .tooltip(link.target ?: link.tooltip ?: "")
                    .create()
            }
        }
    }
}
