/*
 * Puts language server inlay hints of one kind into the declarative inlay sink, one whole file at
 * a time. collectFromElement does work only for the file element. It keeps the server
 * configurations that support inlay hints on both the server and the client side, and that match
 * serverName when one is set. It then blocks cancellably while InlayHintsCollectJob runs with the
 * document, those configurations, this collector and the sink. createInlay is the per-hint step:
 * it turns one lsp4j hint into a presentation at a document offset.
 */
package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.codeInsight.hints.declarative.InlineInlayPosition
import com.intellij.codeInsight.hints.declarative.SharedBypassCollector
import com.intellij.openapi.editor.Document
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintKind

/**
 * Puts the servers' inlay hints of one [kind] into the editor (the IDE has one collector for each kind); with a
 * [serverName], only that server's.
 */
class LanguageServerInlayHintsCollector(val kind: InlayHintKind, val serverName: String? = null) : SharedBypassCollector {
    override fun collectFromElement(element: PsiElement, sink: InlayTreeSink) {
        // Only the file element starts a request; for every other PSI element of the tree this
        // returns at once.
        if (element !is PsiFile) return
        val file = element.virtualFile
        val configurations = LanguageServerManager.getInstance(element.project).findServerConfigurations {
            (serverName == null || id.value == serverName) && isSupported(file, ServerFeatures.TextDocument.inlayHint, ClientFeatures.TextDocument.inlayHint)
        }
        // With no matching server, nothing is sent and the sink stays empty.
        if (configurations.isEmpty()) return
        runBlockingCancellable { InlayHintsCollectJob(element.fileDocument, configurations, file, this@LanguageServerInlayHintsCollector, element.project, sink).collect(this) }
    }

    /** Adds the hint at its position with its label; a hint without tooltip is resolved first where both sides can. */
    suspend fun createInlay(project: Project, sink: InlayTreeSink, document: Document, configuration: LanguageServerConfiguration<*>, hint: InlayHint) {
        val resolvable = configuration.isSupported(null, ServerFeatures.TextDocument.inlayHintResolve, ClientFeatures.TextDocument.inlayHintResolve)
        // A hint that already has a tooltip is used as it is; if the resolve request yields null,
        // the unresolved hint is kept.
        val resolved = if (hint.tooltip == null && resolvable) configuration.sendRequestAsync(ResolveInlayHint(hint)) ?: hint else hint
        // A label made of parts is flattened by joining each part's value with no separator, so
        // parts ": " and "Int" give ": Int".
        val label = if (resolved.label.isLeft) resolved.label.left else resolved.label.right.joinToString("") { it.value }
        val tooltip = resolved.tooltip?.let { if (it.isLeft) it.left else it.right.value }
        // The LSP position is converted with this server's own position encoding, so columns
        // counted in UTF-8 bytes or code points land on the right character.
        val offset = configuration.positionEncoding.positionToOffset(document, resolved.position)
        // A paddingLeft of null counts as no padding.
        sink.addPresentation(InlineInlayPosition(offset, resolved.paddingLeft == true), tooltip, true) { text(label) }
    }
}
