package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.services.LanguageServer

/**
 * What a plugin subclasses to bring a language server: how to start it, which files it serves and how the IDE
 * treats it. The defaults suit most servers.
 */
abstract class LanguageServerDescriptor<T : LanguageServer>(val id: String) {
    /** The command line that starts the server, talking LSP over its standard input and output. */
    abstract fun createCommandLine(project: Project): List<String>

    abstract fun isSupported(file: VirtualFile): Boolean

    open fun getLanguageId(file: VirtualFile): String = file.extension ?: "plaintext"

    open val clientCustomization: ClientCustomization = ClientCustomization()

    open val serverSupport: LanguageServerSupport = LanguageServerSupport(Logger.getInstance("#lsp.server.$id"))

    open val workspaceFolders: WorkspaceFoldersSupport = WorkspaceFoldersSupport()

    open val clientConfiguration: ClientConfiguration = ClientConfiguration()

    override fun toString(): String = id

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<LanguageServerDescriptor<*>>("dev.j_a.ide.lsp.serverDescriptor")
    }
}

open class LanguageServerSupport(val logger: Logger)

class IdeWorkspaceFolder(val file: VirtualFile, val name: String) {
    fun toWorkspaceFolder(): WorkspaceFolder? = if (file.isValid) WorkspaceFolder(file.url, name) else null
}

/** The workspace folders of a project: by default its base folder. */
open class WorkspaceFoldersSupport {
    open fun findWorkspaceFolders(project: Project): List<IdeWorkspaceFolder> =
        listOfNotNull(project.baseDir?.let { IdeWorkspaceFolder(it, project.name) })
}

/** The settings the server reads with `workspace/configuration` and receives with `workspace/didChangeConfiguration`. */
open class ClientConfiguration {
    open val settings: Any? = null

    open fun getConfigurationValue(item: ConfigurationItem): Any? = null
}
