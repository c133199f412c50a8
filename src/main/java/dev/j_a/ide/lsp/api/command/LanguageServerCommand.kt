/*
 * A single suspend call hands the params to the workspace service through sendRequestAsync and
 * returns whatever the server answered, untyped and possibly null.
 */
package dev.j_a.ide.lsp.api.command

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.ExecuteCommandParams

/** Runs a server's command on the server (`workspace/executeCommand`). */
object LanguageServerCommand {
    suspend fun executeCommand(configuration: LanguageServerConfiguration<*>, params: ExecuteCommandParams): Any? =
        configuration.sendRequestAsync { it.workspaceService.executeCommand(params) }
}
