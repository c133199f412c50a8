/*
 * Connects a language server to the IDE: it receives the server's requests and notifications and
 * turns them into IDE actions such as editor edits, dialogs, balloons, progress indicators and
 * message-bus events. The connection and configuration are injected after construction through
 * setServer and setConfiguration, and most handlers check whether these are set before using them.
 * Work-done progress and partial-result notifications both arrive through handleProgress, which
 * sends them to a WorkDoneProgressManager or to the server's partial-result progresses. The
 * companion object holds the logger, the message-type icons and a lookup that turns numeric ids
 * into cached log and label strings.
 */
package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.awt.RelativePoint
import dev.j_a.ide.lsp.DefaultServerCapabilitiesStore
import dev.j_a.ide.lsp.WorkDoneProgressManager
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.adapters.SuspendingLanguageClient
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon
import javax.swing.JLabel

/**
 * Implements both the IDE-facing client contract and the coroutine-based LSP client adapter, so
 * protocol handlers can suspend and switch to the EDT for UI work.
 */
open class LanguageClientImpl(
    internal val project: Project,
    val descriptor: LanguageServerDescriptor<*>,
    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities,
) : IdeLanguageClient, SuspendingLanguageClient {

    /**
     * Assigned by setServer; the progress-cancel callback checks isInitialized before use, while
     * dispatchNotification reads it directly.
     */
    private lateinit var server: LanguageServerConnection<out LanguageServer>

    /**
     * Assigned by setConfiguration; it supplies the position encoding for edits and the server
     * name for dialogs, and it is passed to every listener event.
     */
    private lateinit var configuration: LanguageServerConfiguration<*>

    /**
     * Kept current by registerCapabilities and unregisterCapabilities as the server adds or
     * removes dynamic registrations.
     */
    val serverCapabilities: ServerCapabilitiesStore = DefaultServerCapabilitiesStore()

    /**
     * A copy-on-write set lets membership checks run from any thread without locking, and its set
     * semantics make a repeated manage call a no-op that returns false.
     */
    private val managedUris: CopyOnWriteArraySet<DocumentUri> = CopyOnWriteArraySet()

    /**
     * The callback runs when a progress is cancelled from the IDE side; it forwards the cancel to
     * the server on the server's own coroutine scope so the caller never waits on the connection,
     * and only logs if no server is attached yet.
     */
    private val progressManager = WorkDoneProgressManager(project) { token ->
        if (!this::server.isInitialized) {
            LOG.warn(decrypt(6023, -17649) + token)
        } else {
            server.scope.launch { server.cancelWorkDoneProgress(token) }
        }
    }

    /**
     * Logs an error rather than throwing, so a server that uses a capability the client did not
     * advertise is still served.
     */
    private fun requireFeature(feature: ClientFeature) {
        if (!clientCapabilities.contains(feature)) {
            LOG.error(decrypt(6018, -31110) + feature)
        }
    }

    fun setServer(s: LanguageServerConnection<*>) {
        server = s
    }

    fun setConfiguration(c: LanguageServerConfiguration<*>) {
        configuration = c
    }

    /**
     * CancellationException is rethrown so coroutine cancellation keeps propagating; any other
     * failure while closing progresses is only logged, so disposal finishes.
     */
    fun dispose() {
        try {
            progressManager.closeAll()
        } catch (ce: CancellationException) {
            throw ce
        } catch (ex: Exception) {
            Logger.getInstance(RunSafely::class.java).warn(decrypt(6029, 18658), ex)
        }
    }

    override fun isManaged(uri: DocumentUri): Boolean = uri in managedUris

    /**
     * Returns true only when the file's URI was not already in the set.
     */
    override fun manage(file: VirtualFile): Boolean {
        val uri = DocumentUri.of(file)
        return managedUris.add(uri)
    }

    /**
     * Returns false and logs a warning when the URI was never managed or was already removed.
     */
    override fun unmanage(uri: DocumentUri): Boolean {
        val removed = managedUris.remove(uri)
        if (!removed) {
            LOG.warn(decrypt(6028, 21349) + uri)
        }
        return removed
    }

    override fun cancelProgress(token: Either<String, Int>) {
        LOG.debug(decrypt(6047, 3977) + token)
        progressManager.cancel(token)
    }

    override suspend fun registerCapabilities(params: RegistrationParams) {
        for (registration in params.registrations) {
            serverCapabilities.register(registration)
        }
    }

    override suspend fun unregisterCapabilities(params: UnregistrationParams) {
        for (unregistration in params.unregisterations) {
            serverCapabilities.unregister(unregistration)
        }
    }

    /**
     * Without a configuration the position encoding is unknown, so the edit is refused with a
     * false response instead of being applied with wrong offsets.
     */
    override suspend fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        if (!this::configuration.isInitialized) {
            LOG.error(decrypt(6024, 21483))
            return ApplyWorkspaceEditResponse(false)
        }

        // The server's label names the undoable command; without one a localized default name is
        // used.
        val name = params.label ?: LanguageServerMessageBundle.i18n(decrypt(6042, 12542))
        writeCommandAction(project, name) {
            WorkspaceEditApplier.applyEdit(configuration.positionEncoding, params.edit)
        }
        // Committing documents after the write command means PSI reflects the edit before the
        // server is told it succeeded.
        withContext(Dispatchers.EDT) {
            PsiDocumentManager.getInstance(project).commitAllDocuments()
        }
        return ApplyWorkspaceEditResponse(true)
    }

    override fun telemetryEvent(obj: Any?) { }

    /**
     * Listeners are notified synchronously through the project message bus, first the main phase
     * and then the after phase, and only then is an editor refresh requested for the one document
     * the diagnostics belong to.
     */
    override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
        if (!this::configuration.isInitialized) {
            LOG.error(decrypt(6017, 4599))
            return
        }
        val publisher = project.messageBus.syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC)
        publisher.receivedPushDiagnostics(configuration, params)
        publisher.afterReceivedPushDiagnostics(configuration, params)

        fireRefresh(
            LanguageServerRefreshListener.EditorRefreshReason.TextDocumentPushDiagnostics,
            uri = DocumentUri.of(params.uri),
        )
    }

    /**
     * Every message is logged at debug level through the server's own logger before the display
     * type is chosen, so suppressed messages still leave a trace.
     */
    override suspend fun showMessage(params: MessageParams) {
        val logger = descriptor.serverSupport.logger
        logger.debug(decrypt(6043, 31048) + params.type + decrypt(6021, 19323) + params.message)

        val windowUserInterfaceSupport = descriptor.clientCustomization.windowUserInterfaceSupport
        val displayType = windowUserInterfaceSupport.getMessageType(params)
        if (displayType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) {
            return
        }
        // Falls back to a localized name when no configuration is set or the server did not report
        // a name.
        val serverName = (if (this::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decrypt(6026, 24529))
        // Dialogs and balloons are Swing components, so they are built on the EDT.
        withContext(Dispatchers.EDT) {
            when (displayType) {
                ClientWindowUserInterfaceSupport.MessageDisplayType.Popup -> {
                    Messages.showMessageDialog(
                        project,
                        params.message,
                        serverName,
                        iconFor(params.type),
                    )
                }
                // The balloon is anchored at the status bar; when the project has no status bar
                // the message is not shown at all.
                ClientWindowUserInterfaceSupport.MessageDisplayType.Log -> {
                    val statusBar = WindowManager.getInstance().getStatusBar(project)?.component
                        ?: return@withContext
                    JBPopupFactory.getInstance()
                        .createBalloonBuilder(JLabel(params.message, iconFor(params.type), JLabel.LEADING))
                        .setRequestFocus(true)
                        .setTitle(serverName)
                        .setCloseButtonEnabled(true)
                        .setShadow(true)
                        .createBalloon()
                        .show(RelativePoint.getSouthWestOf(statusBar), Balloon.Position.atRight)
                }
                else -> {}
            }
        }
    }

    /**
     * In unit-test mode a modal dialog would block, so no action is chosen and null is returned.
     */
    override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
        if (ApplicationManager.getApplication().isUnitTestMode) {
            return null
        }

        val serverName = (if (this::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decrypt(6030, 926))
        return withContext(Dispatchers.EDT) {
            // A null action list becomes an empty one, and option 0 is the default button. The
            // pressed button's index is mapped back to its action, so with actions Yes and No a
            // click on No gives 1 and the No item, while any index outside the list, such as one
            // from a dismissed dialog, gives null.
            val actions = params.actions.orEmpty()
            val choice = Messages.showDialog(
                project,
                params.message,
                serverName,
                actions.map { it.title }.toTypedArray(),
                0,
                iconFor(params.type),
            )
            actions.getOrNull(choice)
        }
    }

    /**
     * Opens the file at offset 0 and moves focus to it; false is returned when the URI is null or
     * the virtual file system cannot resolve it.
     */
    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult {
        return withContext(Dispatchers.EDT) {
            val file = params.uri?.let { VirtualFileManager.getInstance().findFileByUrl(it) }
            if (file != null) {
                val navigatable = OpenFileDescriptor(project, file, 0)
                FileEditorManager.getInstance(project).openTextEditor(navigatable, true)
                ShowDocumentResult(true)
            } else {
                ShowDocumentResult(false)
            }
        }
    }

    override suspend fun logMessage(params: MessageParams) { }

    /**
     * Folders whose conversion yields null are left out, so the list can be shorter than what the
     * descriptor finds.
     */
    override suspend fun getWorkspaceFolders(): List<WorkspaceFolder> {
        return buildList {
            for (f in descriptor.workspaceFolders.findWorkspaceFolders(project)) {
                val ideWorkspaceFolder = f.toWorkspaceFolder()
                if (ideWorkspaceFolder != null) {
                    add(ideWorkspaceFolder)
                }
            }
        }
    }

    /**
     * One value per requested item, in the same order as the items.
     */
    override suspend fun getConfigurationValues(params: ConfigurationParams): List<Any?> {
        val clientConfiguration = descriptor.clientConfiguration
        return params.items.map { clientConfiguration.getConfigurationValue(it) }
    }

    override suspend fun createWorkDoneProgress(params: WorkDoneProgressCreateParams) {
        requireFeature(ClientFeatures.Window.workDoneProgressCreate)
        progressManager.create(params.token)
    }

    /**
     * A left value carries work-done progress for the progress manager, and a right value carries
     * a partial result. Both require a token; a null token makes requireNotNull throw
     * IllegalArgumentException. A null cancellable flag is treated as not cancellable.
     */
    override fun handleProgress(params: ProgressParams) {
        if (params.value.isLeft) {
            requireFeature(ClientFeatures.Window.workDoneProgressCreate)
            val token = requireNotNull(params.token) { decrypt(6022, 10778) }

            when (val progress = params.value.left) {
                is WorkDoneProgressBegin ->
                    progressManager.begin(
                        token,
                        title = progress.title,
                        message = progress.message,
                        cancellable = progress.cancellable == true,
                        percentage = progress.percentage,
                    )
                is WorkDoneProgressReport ->
                    progressManager.report(
                        token,
                        message = progress.message,
                        cancellable = progress.cancellable == true,
                        percentage = progress.percentage,
                    )
                is WorkDoneProgressEnd ->
                    progressManager.end(
                        token,
                        message = progress.message,
                    )
            }
            return
        }

        // A value with neither side set is ignored.
        if (!params.value.isRight) {
            return
        }
        val token = requireNotNull(params.token) { decrypt(6031, -11136) }
        dispatchNotification(token, params.value.right)
    }

    override fun logTrace(params: LogTraceParams) { }

    override suspend fun refreshSemanticTokens() {
        fireRefresh(LanguageServerRefreshListener.EditorRefreshReason.SemanticTokens)
    }

    override suspend fun refreshCodeLenses() {
        fireRefresh(LanguageServerRefreshListener.EditorRefreshReason.CodeLenses)
    }

    override suspend fun refreshInlayHints() {
        fireRefresh(LanguageServerRefreshListener.EditorRefreshReason.InlayHints)
    }

    override suspend fun refreshInlayValues() {
        fireRefresh(LanguageServerRefreshListener.EditorRefreshReason.InlayValues)
    }

    override suspend fun refreshWorkspaceDiagnostics() {
        fireRefresh(LanguageServerRefreshListener.EditorRefreshReason.WorkspaceDiagnostics)
    }

    /**
     * Both listener phases run synchronously in order; uri is passed only for document-scoped
     * reasons and is null otherwise. The assert only runs when JVM assertions are enabled.
     */
    private fun fireRefresh(reason: LanguageServerRefreshListener.EditorRefreshReason, uri: DocumentUri? = null) {
        assert(this::configuration.isInitialized) { decrypt(6016, 10245) }
        val publisher = project.messageBus.syncPublisher(LanguageServerRefreshListener.TOPIC)
        publisher.refreshRequested(this.configuration, reason, uri)
        publisher.afterRefreshRequested(this.configuration, reason, uri)
    }

    /**
     * Results are matched to a partial-result progress that the connection keeps under the same
     * token; tokens with no such progress are dropped after a debug log. Reporting and completion
     * are launched on the progress's own scope, so this notification handler returns without
     * waiting.
     */
    private fun dispatchNotification(token: Either<String, Int>, result: Any?) {
        val progress = server.partialResultProgresses[token]
        if (progress == null) {
            if (LOG.isDebugEnabled) {
                LOG.debug(decrypt(6025, 16924) + token)
            }
            return
        }
        // A missing or empty result finishes the progress instead of reporting a partial result.
        if (result == null || (result is JsonArray && result.isEmpty)) {
            LOG.debug(decrypt(6041, 8161) + token)
            progress.scope.launch { progress.complete() }
            return
        }
        // The assertion only runs with assertions enabled; the cast below throws
        // ClassCastException for any other result type either way.
        assert(result is JsonArray) { decrypt(6040, -18728) }
        result as JsonArray
        progress.scope.launch { progress.reportPartialResult(result) }
    }

    companion object {
        /**
         * Seven entries, cycled by character index modulo 7 in unpackStrings.
         */
        private val UNPACK_MASK = intArrayOf(2, 116, 123, 99, 63, 69, 108)

        // Packed string constants, decoded on first use by [decrypt].
        private val packedStrings: Array<String?> = unpackStrings()

        /**
         * Holds each string once decrypt has produced it, with one slot per unpacked entry, so
         * repeated calls for the same id skip decoding.
         */
        private val stringCache = arrayOfNulls<String>(21)

        /**
         * A 256-entry table indexed by the low byte of a packed string's first character to get
         * that string's seed in decrypt.
         */
        private val SUBSTITUTION = intArrayOf(
            16, 245, 242, 35, 196, 169, 74, 157, 56, 210,
            165, 135, 224, 234, 23, 6, 237, 60, 219, 155,
            24, 175, 215, 62, 166, 59, 143, 154, 13, 114,
            223, 140, 141, 137, 10, 233, 184, 213, 253, 90,
            64, 39, 244, 8, 158, 235, 221, 68, 47, 48,
            146, 102, 117, 25, 86, 161, 209, 71, 193, 225,
            227, 130, 207, 249, 11, 52, 131, 185, 5, 77,
            197, 190, 125, 97, 106, 67, 226, 162, 250, 188,
            214, 45, 170, 113, 126, 27, 34, 70, 2, 208,
            1, 220, 21, 129, 78, 239, 112, 51, 116, 178,
            19, 119, 229, 180, 132, 83, 183, 243, 204, 120,
            43, 174, 168, 20, 58, 128, 63, 100, 127, 160,
            37, 55, 218, 123, 240, 99, 181, 231, 57, 206,
            110, 179, 79, 12, 31, 195, 121, 103, 246, 217,
            172, 187, 18, 241, 136, 252, 189, 211, 40, 236,
            153, 124, 173, 142, 65, 84, 41, 33, 96, 200,
            133, 222, 98, 115, 32, 201, 66, 15, 61, 108,
            191, 46, 134, 251, 7, 36, 205, 163, 122, 167,
            177, 159, 107, 87, 28, 94, 228, 9, 53, 151,
            82, 93, 95, 54, 171, 73, 105, 49, 145, 186,
            17, 148, 88, 198, 76, 91, 254, 4, 192, 50,
            101, 232, 147, 176, 144, 80, 92, 3, 38, 212,
            152, 26, 247, 199, 72, 202, 75, 138, 111, 44,
            216, 29, 81, 89, 30, 104, 164, 109, 230, 150,
            139, 69, 203, 85, 182, 194, 248, 14, 149, 255,
            156, 0, 42, 22, 118, 238,
        )

        /**
         * Companion properties are initialized in declaration order, so this must stay below the
         * mask, packed strings, cache and table that decrypt reads.
         */
        private val LOG = Logger.getInstance(decrypt(6020, -15476))

        /**
         * Each source supplies data, the length of its first segment and a key. Each segment's
         * characters are XORed with key xor UNPACK_MASK[index % 7]; with key 117 the first
         * character uses 117 xor 2, which is 119. After a segment, the next character gives the
         * following segment's length and is skipped. Results fill the array in order across both
         * sources.
         */
        private fun unpackStrings(): Array<String?> {
            val result = arrayOfNulls<String>(21)
            var count = 0
            for ((data, firstLength, key) in listOf(Triple("", 108, 117), Triple("", 16, 108))) {
                var length = firstLength
                var offset = 0
                while (offset < data.length) {
                    val chars = data.substring(offset, offset + length).toCharArray()
                    for (index in chars.indices) {
                        chars[index] = (chars[index].code xor (key xor UNPACK_MASK[index % 7])).toChar()
                    }
                    result[count++] = String(chars).intern()
                    offset += length
                    if (offset >= data.length) {
                        break
                    }
                    length = data[offset].code
                    offset++
                }
            }
            return result
        }

        /**
         * The id is XORed with 0x178B to pick a slot, so an id of 0x178B xor 5 reads slot 5. A
         * null slot yields an empty string, which is not cached.
         */
        private fun decrypt(id: Int, key: Int): String {
            val index = (id xor 0x178b) and 0xffff
            stringCache[index]?.let { return it }
            val chars = (packedStrings[index] ?: return "").toCharArray()
            // The seed comes from the still-encoded first character, so it must be read before the
            // loop changes the array.
            val seed = SUBSTITUTION[chars[0].code and 0xff]
            // The key's low byte seeds the even positions and its second byte the odd ones, each
            // minus the seed and wrapped into 0 to 255; for key 0x1234 and seed 0x40 these are 244
            // and 210.
            var even = (key and 0xff) - seed
            if (even < 0) {
                even += 256
            }
            var odd = ((key and 0xffff) ushr 8) - seed
            if (odd < 0) {
                odd += 256
            }
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor even).toChar()
                    // After each character, its stream's key is rotated right by three bits within
                    // one byte and XORed with the decoded character, so each output depends on all
                    // earlier ones in the same stream.
                    even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor odd).toChar()
                    odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
                }
            }
            val value = String(chars).intern()
            stringCache[index] = value
            return value
        }

        /**
         * Built once when the companion is initialized, mapping every MessageType to its icon.
         */
        internal val icons: Map<MessageType, Icon> = MessageType.entries.associateWith { iconFor(it) }

        @JvmStatic
        private fun iconFor(type: MessageType): Icon = when (type) {
            MessageType.Error -> Messages.getErrorIcon()
            MessageType.Warning -> Messages.getWarningIcon()
            else -> Messages.getInformationIcon()
        }
    }
}
