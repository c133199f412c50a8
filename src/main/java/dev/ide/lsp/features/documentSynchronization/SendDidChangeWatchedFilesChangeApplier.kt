/*
 * Forwards file system changes to the servers that watch them. fileChanged runs under a mutex, so
 * changes are handled one at a time in arrival order. For each server it first refreshes the
 * watchers from the server's current dynamic registrations, then sends a one-event notification if
 * any watcher matches the path and change kind. Watchers are kept per configuration in a map that
 * registerWatchers appends to and a changed registration list clears.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.ide.lsp.impl.LanguageServerManager2
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.FileSystemWatcher
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import java.nio.file.FileSystems
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Sends the changes on disk that match a server's registered file watchers as `workspace/didChangeWatchedFiles`.
 */
class SendDidChangeWatchedFilesChangeApplier(val project: Project) {
    /**
     * Watchers per server; registerWatchers adds to the list, and a changed set of registrations
     * clears it.
     */
    private val watchers = ConcurrentHashMap<LanguageServerConfiguration<*>, List<FileSystemWatcher>>()
    /**
     * The registrations last seen per server, used to tell whether they changed.
     */
    private val registrations = ConcurrentHashMap<LanguageServerConfiguration<*>, List<Registration>>()
    private val changes = Mutex()

    fun registerWatchers(configuration: LanguageServerConfiguration<*>, project: Project, watchers: List<FileSystemWatcher>) {
        // Appends rather than replaces: 2 watchers followed by 3 more give 5 for that server.
        this.watchers.merge(configuration, watchers) { old, new -> old + new }
    }

    /** Takes up the watchers of the servers' current `workspace/didChangeWatchedFiles` registrations. */
    private suspend fun updateRegistrations(configuration: LanguageServerConfiguration<*>) {
        val connection = (LanguageServerManager.getInstance(project) as LanguageServerManager2).findConnection(configuration) ?: return
        val current = connection.client.serverCapabilities.registrations("workspace/didChangeWatchedFiles")
        // put returns the previous list. If that equals the current one, the watchers are left as
        // they are.
        if (registrations.put(configuration, current) == current) return
        // Cleared before the registrations are read again, so the watchers of withdrawn
        // registrations are gone.
        watchers.remove(configuration)
        for (registration in current) {
            // The options arrive untyped and are read into registration options by going through
            // their JSON text.
            val options = MessageJsonHandler(emptyMap()).gson.fromJson(registration.registerOptions.toString(), DidChangeWatchedFilesRegistrationOptions::class.java)
            // Each registration's lambda runs in its own coroutineScope, which waits for
            // everything the lambda starts.
            coroutineScope { with(DidChangeWatchedFilesLambda(this@SendDidChangeWatchedFilesChangeApplier, configuration, options)) { invoke() } }
        }
    }

    /** Handles the changes one at a time, in the order they came. */
    suspend fun fileChanged(file: VirtualFile, type: VirtualFileManager.ChangeType) = changes.withLock {
        val changeType = when (type) {
            VirtualFileManager.ChangeType.Created -> FileChangeType.Created
            VirtualFileManager.ChangeType.Changed -> FileChangeType.Changed
            VirtualFileManager.ChangeType.Deleted -> FileChangeType.Deleted
        }
        // Every configuration is checked, not only the ones for this file.
        for (configuration in LanguageServerManager.getInstance(project).findServerConfigurations { true }) {
            updateRegistrations(configuration)
            // Servers with no matching watcher get nothing.
            if (watchers[configuration].orEmpty().none { it.matches(file.toNioPath, changeType) }) continue
            // Each call sends one event; changes are not batched.
            val lambda = DidChangeWatchedFilesNotifyLambda(listOf(FileEvent(file.url, changeType)))
            configuration.sendRequestAsync { with(lambda) { it.invoke() } }
        }
    }

    private fun FileSystemWatcher.matches(path: Path, type: FileChangeType): Boolean {
        // kind is a bit set. A missing kind counts as 7, the protocol's default of all kinds.
        if ((kind ?: 7) and type.value == 0) return false
        // A plain glob is taken relative to the project base path. A relative pattern carries its
        // own base URI, given either as a workspace folder or as a URI.
        val (base, pattern) = if (globPattern.isLeft) Path.of(project.basePath) to globPattern.left
        else Path.of(java.net.URI(globPattern.right.baseUri.map({ it.uri }, { it }))) to globPattern.right.pattern
        // relativize fails when the paths can't be related, for example on different roots, and
        // then nothing matches.
        val relative = runCatching { base.relativize(path) }.getOrNull() ?: return false
        val matcher = FileSystems.getDefault().getPathMatcher("glob:$pattern")
        return matcher.matches(relative) || matcher.matches(path) || pattern.startsWith("**/") &&
            FileSystems.getDefault().getPathMatcher("glob:${pattern.removePrefix("**/")}").matches(relative)
    }
}
