/*
 * Wraps one workspace-wide pull-diagnostics request, which carries result ids from earlier reports
 * so the server can mark documents as unchanged instead of resending them.
 */
package dev.ide.lsp.features.diagnostics

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.PreviousResultId
import org.eclipse.lsp4j.WorkspaceDiagnosticParams
import org.eclipse.lsp4j.WorkspaceDiagnosticReport
import org.eclipse.lsp4j.services.LanguageServer

internal class WorkspaceDiagnosticRequest(
    private val previousResultIds: List<PreviousResultId>,
) {
    /**
     * An empty list gives the server no earlier results to compare against.
     */
    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): WorkspaceDiagnosticReport =
        server.workspaceService.diagnostic(
            WorkspaceDiagnosticParams(previousResultIds)
        )
}
