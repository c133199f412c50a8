package dev.j_a.ide.lsp.api

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.LanguageServerConnection
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Identifies a running language server of a project.
 */
data class LanguageServerConfigurationId(val value: String) {
    fun find(project: Project): LanguageServerConfiguration<*>? =
        LanguageServerManager.getInstance(project).findServerConfiguration(this)
}

/**
 * A language server started for a project: what it is, what it can do, and the way to send it requests.
 */
class LanguageServerConfiguration<T : LanguageServer> internal constructor(
    val id: LanguageServerConfigurationId,
    val project: Project,
    val descriptor: LanguageServerDescriptor<T>,
    private val connection: LanguageServerConnection<T>,
) {
    val logger: Logger = Logger.getInstance("#lsp.${id.value}")

    /** The encoding the server chose in its initialize result, else UTF-16. */
    val positionEncoding: PositionEncoding
        get() = PositionEncoding.of(connection.initializeResult?.capabilities?.positionEncoding)

    val serverInfo: ServerInfo? get() = connection.initializeResult?.serverInfo

    suspend fun <R> sendRequestAsync(request: suspend (SuspendingLanguageServer<out LanguageServer>) -> R): R =
        request(connection.server)

    /**
     * Whether the server supports the file and the server feature, and the client declares the client feature.
     */
    fun isSupported(file: VirtualFile?, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean {
        if (file != null && !descriptor.isSupported(file)) return false
        if (clientFeature != null && !connection.clientCapabilities.contains(clientFeature)) return false
        return connection.client.serverCapabilities.isSupported(serverFeature, file, file?.let(descriptor::getLanguageId))
    }

    override fun toString(): String = id.value
}
