/*
 * Runs a suspending action with the wrapper's server as its receiver and returns nothing.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer

private class ServerActionCoroutine(
    private val block: suspend SuspendingIdeLanguageServer.() -> Unit,
    private val wrapper: LanguageServerWrapper2
) {
    suspend fun run() {
        block(wrapper.server)
    }
}
