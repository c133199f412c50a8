/*
 * Binds a manager to a fixed list of server handles, so that invoking it passes them to
 * processServers.
 */
package dev.ide.lsp.impl

import org.eclipse.lsp4j.services.LanguageServer

private class ProcessServersLambda(
    private val manager: LanguageServerManager2,
    private val servers: List<ServerHandle<LanguageServer>>,
) {
    suspend operator fun invoke() {
        manager.processServers(servers)
    }
}
