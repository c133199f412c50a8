package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.PublishDiagnosticsParams

/** Diagnostics a server pushed, published on the project's message bus. */
interface LanguageServerPushDiagnosticsListener {
    fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams)

    fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    companion object {
        @JvmField
        val TOPIC = Topic("lsp.pushDiagnostics", LanguageServerPushDiagnosticsListener::class.java)
    }
}

/** A server asked the IDE to refresh what it shows, for one document or for all. */
interface LanguageServerRefreshListener {
    enum class EditorRefreshReason { TextDocumentPushDiagnostics, SemanticTokens, CodeLenses, InlayHints, InlayValues, WorkspaceDiagnostics }

    fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?)

    fun afterRefreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {}

    companion object {
        @JvmField
        val TOPIC = Topic("lsp.refresh", LanguageServerRefreshListener::class.java)
    }
}
