package dev.j_a.ide.lsp.api

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The suspending view of a running server, with the lsp4j proxy behind it.
 */
interface SuspendingIdeLanguageServer : SuspendingLanguageServer<LanguageServer> {
    fun languageServer(): LanguageServer
}
