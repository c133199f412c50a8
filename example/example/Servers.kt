package example

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.LanguageServerStartupActivity
import dev.j_a.ide.lsp.api.descriptor.ClientConfiguration
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.services.LanguageServer
import java.nio.file.Path

/** Where `npm ci` put the language servers. */
val serversBin: Path = Path.of(System.getenv("LSP_SERVERS_BIN") ?: "node_modules/.bin").toAbsolutePath()

/** A language server from the npm registry, started over stdio, for the files of some extensions. */
open class NodeServerDescriptor(
    id: String,
    private val binary: String,
    private val languageIds: Map<String, String>,
) : LanguageServerDescriptor<LanguageServer>(id) {
    override fun createCommandLine(project: Project) = listOf(serversBin.resolve(binary).toString(), "--stdio")

    override fun isSupported(file: VirtualFile) = file.extension in languageIds

    override fun getLanguageId(file: VirtualFile) = languageIds.getValue(file.extension!!)

    /** Every section of the settings is empty: the servers' defaults hold. */
    override val clientConfiguration: ClientConfiguration = object : ClientConfiguration() {
        override fun getConfigurationValue(item: ConfigurationItem): Any = emptyMap<String, Any>()
    }
}

/** Turns on the TypeScript server's inlay hints, which it sends only when its settings ask for them. */
private val typeScriptSettings = mapOf("inlayHints" to mapOf(
    "includeInlayParameterNameHints" to "all",
    "includeInlayVariableTypeHints" to true,
    "includeInlayFunctionLikeReturnTypeHints" to true,
))

fun typeScriptDescriptor() = object : NodeServerDescriptor(
    "typescript", "typescript-language-server",
    mapOf("ts" to "typescript", "tsx" to "typescriptreact", "js" to "javascript", "jsx" to "javascriptreact"),
) {
    override val clientConfiguration = object : ClientConfiguration() {
        override fun getConfigurationValue(item: ConfigurationItem): Any = emptyMap<String, Any>()
        override val settings = mapOf("typescript" to typeScriptSettings, "javascript" to typeScriptSettings)
    }
}

fun cssDescriptor() = NodeServerDescriptor("css", "vscode-css-language-server", mapOf("css" to "css", "scss" to "scss", "less" to "less"))

fun htmlDescriptor() = NodeServerDescriptor("html", "vscode-html-language-server", mapOf("html" to "html"))

fun jsonDescriptor() = NodeServerDescriptor("json", "vscode-json-language-server", mapOf("json" to "json"))

/** What the IDE does with the plugin's plugin.xml: registers its extensions. */
fun loadPlugin(vararg descriptors: LanguageServerDescriptor<*>) {
    ProjectActivity.EP_NAME.register(LanguageServerStartupActivity())
    descriptors.forEach { LanguageServerDescriptor.EP_NAME.register(it) }
}
