/*
 * Runs a suspending block with the wrapper's server as its receiver and returns the block's result
 * typed as Any?.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer

private class ServerActionResultCoroutine<R>(
    private val block: suspend SuspendingIdeLanguageServer.() -> R,
    private val wrapper: LanguageServerWrapper2
) {
    suspend fun run(): Any? {
        return block(wrapper.server)
    }
}
