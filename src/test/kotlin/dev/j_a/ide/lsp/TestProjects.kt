/*
 * Sets up test projects. The plugin is loaded once per JVM with four descriptors. Each
 * `TestProject` then registers its own descriptors, writes its files into a fresh temporary folder
 * and opens that folder as a project. The helpers open editors at a marker, find the PSI file, and
 * look up a server's configuration and connection by id through the manager. `close` disposes the
 * project, so a `TestProject` is meant to be used from construction until `close`.
 */
package dev.j_a.ide.lsp

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectManager
import dev.ide.lsp.impl.LanguageServerConnection
import dev.ide.lsp.impl.LanguageServerManager2
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import example.cssDescriptor
import example.htmlDescriptor
import example.jsonDescriptor
import example.loadPlugin
import example.openEditor
import example.typeScriptDescriptor
import java.nio.file.Files

/**
 * `lazy` runs the load once, on the first construction of any `TestProject`, however many projects
 * the tests create.
 */
private val pluginLoaded by lazy { loadPlugin(typeScriptDescriptor(), cssDescriptor(), htmlDescriptor(), jsonDescriptor()) }

/** A project in a new folder with [files], its servers handed in as the example does. */
class TestProject(files: Map<String, String>, vararg descriptors: LanguageServerDescriptor<*>) : AutoCloseable {
    val project: Project

    init {
        // Reading the property forces the one-time plugin load before this project's descriptors
        // are registered.
        pluginLoaded
        descriptors.forEach { LanguageServerDescriptor.EP_NAME.register(it) }
        val dir = Files.createTempDirectory("lsp-test")
        // Parent folders are created first, so a name with a slash such as `src/a.ts` can be
        // written into a folder that does not exist yet.
        files.forEach { (name, text) -> Files.createDirectories(dir.resolve(name).parent); Files.writeString(dir.resolve(name), text) }
        project = ProjectManager.openProject(dir.toString())
    }

    /** Opens [path] with the caret at the offset of [marker] in it (or 0), once its servers have it open. */
    fun open(path: String, marker: String? = null, delta: Int = 0): Editor {
        val text = Files.readString(java.nio.file.Path.of(project.basePath, path))
        // The first occurrence of the marker is used, plus `delta`; for example, text
        // `"f();\nf();"` with marker `"f();"` and delta 2 gives offset 2. A marker that is absent
        // fails `check`, with the marker as the message.
        return openEditor(project, path, marker?.let { text.indexOf(it).also { i -> check(i >= 0) { marker } } + delta } ?: 0)
    }

    fun psiFile(editor: Editor): PsiFile = PsiManager.getInstance(project).findFile(editor.virtualFile!!)!!

    val manager get() = LanguageServerManager.getInstance(project) as LanguageServerManager2

    fun configuration(id: String): LanguageServerConfiguration<*> =
        manager.findServerConfigurations { this.id.value == id }.single()

    /**
     * `!!` throws when the manager has no connection for that configuration.
     */
    fun connection(id: String): LanguageServerConnection<*> = manager.findConnection(configuration(id))!!

    override fun close() = project.dispose()
}
