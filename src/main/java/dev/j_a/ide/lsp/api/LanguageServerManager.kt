/*
 * Lets features look up a project's running servers by predicate or id; getInstance returns the
 * project's LanguageServerManager2 service, which answers only for servers that finished
 * initializing and are alive.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.LanguageServerManager2

/**
 * The language servers running for a project.
 */
interface LanguageServerManager {
    fun findServerConfigurations(predicate: LanguageServerConfiguration<*>.() -> Boolean): List<LanguageServerConfiguration<*>>

    fun findServerConfiguration(id: LanguageServerConfigurationId): LanguageServerConfiguration<*>?

    companion object {
        @JvmStatic
        fun getInstance(project: Project): LanguageServerManager = project.getService(LanguageServerManager2::class.java)
    }
}
