/*
 * Caches diagnostics per document and server from pushed and pulled sources, and merges them when
 * asked. Published diagnostics arrive through the message bus and replace that server's list for
 * the URI. Pulled ones are stored with their result id, so the next document or workspace request
 * can ask for changes only, and an unchanged report keeps the stored list. Workspace diagnostics
 * are pulled from within diagnostics(file), at most once per server, until a workspace diagnostics
 * refresh clears that server's mark.
 */
package dev.ide.lsp.features.diagnostics

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.LanguageServerManager2
import dev.ide.lsp.impl.PartialResultSender
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.PreviousResultId
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.WorkspaceDiagnosticParams
import org.eclipse.lsp4j.WorkspaceDiagnosticReport
import java.util.concurrent.ConcurrentHashMap

/** A server's last report for a document: its result id and diagnostics. */
data class PreviousReport(val resultId: String?, val diagnostics: List<Diagnostic>)

/**
 * The diagnostics of each file by server: pushed ones as the servers publish them, pulled ones as the document and
 * workspace diagnostic requests answer, an unchanged report keeping the previous one.
 */
class LanguageServerDiagnosticService(private val project: Project) {
    /**
     * Pushed diagnostics by URI, then by server; a new publish replaces the server's list.
     */
    private val pushed = ConcurrentHashMap<DocumentUri, MutableMap<LanguageServerConfigurationId, List<Diagnostic>>>()
    /**
     * The last pulled report per server and URI, written by both document and workspace pulls.
     */
    private val pulled = ConcurrentHashMap<Pair<LanguageServerConfigurationId, DocumentUri>, PreviousReport>()
    /**
     * Servers whose workspace diagnostics were already pulled; a server is added on its first
     * pull.
     */
    private val workspacePulled = ConcurrentHashMap.newKeySet<LanguageServerConfigurationId>()

    init {
        val connection = project.messageBus.connect()
        connection.subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
            override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
                // An empty publish stores an empty list, which clears that server's diagnostics
                // for the document.
                pushed.computeIfAbsent(DocumentUri.of(params.uri)) { ConcurrentHashMap() }[configuration.id] = params.diagnostics
            }
        })
        connection.subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
            override fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: LanguageServerRefreshListener.EditorRefreshReason, uri: DocumentUri?) {
                // Removing the mark makes the next diagnostics call pull the workspace again;
                // other refresh reasons change nothing here.
                if (reason == LanguageServerRefreshListener.EditorRefreshReason.WorkspaceDiagnostics) workspacePulled.remove(configuration.id)
            }
        })
    }

    /** The file's diagnostics by server: pulled anew from the servers that are asked, with those pushed. */
    suspend fun diagnostics(file: VirtualFile): Map<LanguageServerConfigurationId, List<Diagnostic>> {
        val uri = DocumentUri.of(file)
        // A copy, so adding pulled diagnostics below leaves the pushed cache untouched.
        val result = HashMap<LanguageServerConfigurationId, List<Diagnostic>>(pushed[uri].orEmpty())
        // Without a document only the pushed diagnostics are returned, since the pull needs the
        // document's version.
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return result
        val configurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations { isSupported(file, ServerFeatures.TextDocument.diagnostic, ClientFeatures.TextDocument.diagnostic) }
        for (configuration in configurations) {
            // add returns true only the first time, so the workspace pull runs once per server
            // until a refresh removes the mark.
            if (configuration.isSupported(file, ServerFeatures.Workspace.diagnostic, ClientFeatures.Workspace.diagnostic) && workspacePulled.add(configuration.id)) {
                pullWorkspace(configuration)
            }
            val key = configuration.id to uri
            val previous = pulled[key]
            // The previous report goes along so that the server can answer that nothing changed.
            val report = configuration.sendRequestAsync { DocumentDiagnosticRequest(uri.asVersionedIdentifier(document), previous)(it) }
            // A full report (left) replaces the list. An unchanged one (right) keeps the earlier
            // diagnostics under the new result id, or none if nothing was stored before.
            pulled[key] = if (report.isLeft) PreviousReport(report.left.resultId, report.left.items)
            else PreviousReport(report.right.resultId, previous?.diagnostics.orEmpty())
            // Pulled diagnostics are appended to the same server's pushed ones: 2 pushed and 3
            // pulled give 5 under that id.
            result[configuration.id] = result[configuration.id].orEmpty() + pulled.getValue(key).diagnostics
        }
        return result
    }

    /** Pulls the workspace diagnostics of a server, with the result ids of the reports it gave before. */
    private suspend fun pullWorkspace(configuration: LanguageServerConfiguration<*>) {
        // Without a connection nothing is pulled, although the server is already marked.
        val connection = (LanguageServerManager.getInstance(project) as LanguageServerManager2).findConnection(configuration) ?: return
        // Only this server's stored reports that have a result id are sent back, as pairs of URI
        // and id.
        val previousResultIds = pulled.filterKeys { it.first == configuration.id }
            .mapNotNull { (key, report) -> report.resultId?.let { PreviousResultId(key.second.toString(), it) } }
        // Unlimited capacity, so sending into it never suspends the request side.
        val reports = Channel<WorkspaceDiagnosticReport>(Channel.UNLIMITED)
        // The consumer runs in the connection's scope and ends when the channel is closed.
        connection.scope.launch {
            for (report in reports) for (item in report.items) {
                val key = configuration.id to DocumentUri.of(if (item.isLeft) item.left.uri else item.right.uri)
                // The same rule as for document reports applies: a full report replaces, an
                // unchanged one keeps the stored list.
                pulled[key] = if (item.isLeft) PreviousReport(item.left.resultId, item.left.items)
                else PreviousReport(item.right.resultId, pulled[key]?.diagnostics.orEmpty())
            }
        }
        // The final response goes into the same channel as the reports; closing the channel
        // afterwards ends the consumer loop.
        PartialResultSender({ params ->
            reports.send(configuration.sendRequestAsync { WorkspaceDiagnosticRequest((params as WorkspaceDiagnosticParams).previousResultIds)(it) })
            reports.close()
        }, WorkspaceDiagnosticParams(previousResultIds), reports)()
    }

    companion object {
        /**
         * One instance per project, taken from the project's services.
         */
        fun getInstance(project: Project): LanguageServerDiagnosticService = project.getService(LanguageServerDiagnosticService::class.java)
    }
}
