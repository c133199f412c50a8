/*
 * Sends a request through the wrapper's server, viewed as a SuspendingServiceFacade, and returns
 * the result of the future built by the supplied function. The argument is handed to request
 * unchanged.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.kotlin.services.SuspendingServiceFacade
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

private class ServerRequestCoroutine(
    private val wrapper: LanguageServerWrapper2,
    private val argument: Any?,
    private val function: (LanguageServer) -> CompletableFuture<*>
) {
    suspend fun run(): Any? {
        // The unchecked cast throws ClassCastException if the server is not a
        // SuspendingServiceFacade.
        val server = wrapper.server as SuspendingServiceFacade
        // The second parameter keeps its default value
        return server.request(argument) { applyToServer(function, wrapper, it) }
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        private fun applyToServer(function: (LanguageServer) -> CompletableFuture<*>, wrapper: LanguageServerWrapper2, server: LanguageServer): CompletableFuture<*> {
            // The server passed in by request is ignored, so the function is applied to the
            // wrapper's own languageServer().
            return function(wrapper.server.languageServer())
        }
    }
}
