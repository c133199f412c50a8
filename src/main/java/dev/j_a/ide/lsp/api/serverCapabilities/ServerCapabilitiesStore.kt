package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration

/** What a server can do: its initialize result plus its dynamic registrations. */
interface ServerCapabilitiesStore {
    val capabilities: ServerCapabilities?

    fun initialize(capabilities: ServerCapabilities)

    fun register(registration: Registration)

    fun unregister(unregistration: Unregistration)

    fun registrations(method: String): List<Registration>

    /** [languageId] is the file's language, which a registration's document selector may name. */
    fun isSupported(feature: ServerFeature, file: VirtualFile?, languageId: String?): Boolean
}
