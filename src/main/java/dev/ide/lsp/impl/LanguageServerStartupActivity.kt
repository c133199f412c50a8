package dev.ide.lsp.impl

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.VirtualFileManager
import dev.ide.lsp.features.diagnostics.LanguageServerDiagnosticService
import dev.ide.lsp.features.documentSynchronization.SendDidChangeWatchedFilesChangeApplier
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.uri.DocumentUri

/**
 * Keeps the diagnostics of the project's servers, and listens to the host's events that start servers and keep the documents in step:
 * a file opened or closed in an editor, a document saved, a file changed on disk. A server's push of diagnostics or
 * request to refresh restarts the highlighting of its document's file, or of all files where it names none.
 */
class LanguageServerStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        val manager = LanguageServerManager.getInstance(project) as LanguageServerManager2
        project.getService(LanguageServerDiagnosticService::class.java)
        FileEditorManager.getInstance(project).openListeners += { file, opened ->
            if (opened) manager.openFile(file) else manager.closeFile(file)
        }
        FileDocumentManager.getInstance().saveListeners += { document, saved ->
            val file = FileDocumentManager.getInstance().getFile(document)
            if (file != null) manager.runForFile(file) { configuration -> DocumentSyncUtils.save(configuration, file, document, saved) }
        }
        val applier = project.getService(SendDidChangeWatchedFilesChangeApplier::class.java)
        VirtualFileManager.listeners += { file, type -> manager.launch { applier.fileChanged(file, type) } }
        project.messageBus.connect().subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
            override fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: LanguageServerRefreshListener.EditorRefreshReason, uri: DocumentUri?) {
                val analyzer = DaemonCodeAnalyzer.getInstance(project)
                if (uri == null) analyzer.restart() else uri.findPsiFile(project)?.let { analyzer.restart(it) }
            }
        })
    }
}
