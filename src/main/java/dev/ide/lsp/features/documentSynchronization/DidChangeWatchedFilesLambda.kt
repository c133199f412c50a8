/*
 * Holds a watched-files registration and, when invoked inside a coroutine scope, hands its
 * watchers to the applier to register for the given server configuration.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions

/**
 * DidChangeWatchedFiles
 */
internal class DidChangeWatchedFilesLambda(
    private val applier: SendDidChangeWatchedFilesChangeApplier,
    private val configuration: LanguageServerConfiguration<*>,
    private val options: DidChangeWatchedFilesRegistrationOptions,
) {

    /**
     * Registers the watchers of [options] for [configuration].
     */
    suspend operator fun CoroutineScope.invoke() {
        // The project is taken from the applier itself, so watchers attach to the applier's
        // project.
        applier.registerWatchers(configuration, applier.project, options.watchers)
    }
}
