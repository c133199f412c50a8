/*
 * Answers whether a server offers a feature, from the capabilities of its initialize result or
 * from what it registered dynamically. register and unregister keep registrations by id.
 * isSupported accepts a static capability at once; otherwise it looks for a registration of the
 * feature's method whose options hold the feature's option and whose document selector selects the
 * file.
 */
package dev.j_a.ide.lsp

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration
import java.nio.file.FileSystems
import java.util.concurrent.ConcurrentHashMap

class DefaultServerCapabilitiesStore : ServerCapabilitiesStore {
    @Volatile
    override var capabilities: ServerCapabilities? = null
        private set

    /**
     * Keyed by registration id, so registering an id again replaces the earlier one.
     */
    private val registrations = ConcurrentHashMap<String, Registration>()

    override fun initialize(capabilities: ServerCapabilities) {
        this.capabilities = capabilities
    }

    override fun register(registration: Registration) {
        registrations[registration.id] = registration
    }

    override fun unregister(unregistration: Unregistration) {
        registrations.remove(unregistration.id)
    }

    override fun registrations(method: String): List<Registration> = registrations.values.filter { it.method == method }

    override fun isSupported(feature: ServerFeature, file: VirtualFile?, languageId: String?): Boolean {
        if (capabilities?.let(feature.isProvided) == true) return true
        // Options that are not a JSON object read as null: no option holds, but every file is
        // selected.
        return registrations(feature.method).any { registration ->
            val options = registration.registerOptions as? JsonObject
            (feature.option == null || options.option(feature.option)) && (file == null || options.selects(file, languageId))
        }
    }

    /** The boolean at a dotted path of the registration options, such as `full.delta`. */
    private fun JsonObject?.option(path: String): Boolean {
        // Example: path full.delta reads options.full.delta; a missing or non-object step gives
        // false.
        var element: JsonElement? = this
        for (name in path.split('.')) element = (element as? JsonObject)?.get(name)
        return element?.takeIf { it.isJsonPrimitive }?.asBoolean == true
    }

    /** Whether the registration's document selector, if it has one, selects the file. */
    private fun JsonObject?.selects(file: VirtualFile, languageId: String?): Boolean {
        val selector = this?.get("documentSelector")?.takeIf { it.isJsonArray }?.asJsonArray ?: return true
        return selector.any { filter ->
            filter as JsonObject
            // Each field the filter sets must match; scheme matches only file, and pattern is a
            // glob over the file's whole path.
            val language = filter.get("language")?.asString
            val scheme = filter.get("scheme")?.asString
            val pattern = filter.get("pattern")?.asString
            (language == null || language == languageId) && (scheme == null || scheme == "file") &&
                (pattern == null || FileSystems.getDefault().getPathMatcher("glob:$pattern").matches(file.toNioPath))
        }
    }
}
