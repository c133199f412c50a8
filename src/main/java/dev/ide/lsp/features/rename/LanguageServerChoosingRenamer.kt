/*
 * Renames the symbol at the editor caret by delegating to language servers. The EDT entry point
 * saves all documents and runs a blocking modal task. That task first asks servers that support
 * linked editing for ranges at the caret and starts linked editing from the first non-empty
 * answer. Otherwise it tries each rename-capable server in turn: an optional prepareRename, a name
 * dialog, then a rename request whose WorkspaceEdit is applied in one write command. A test-only
 * overload takes the new name directly, and the companion decodes message keys on first use and
 * caches them.
 */
package dev.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either3

/**
 * Holds only the data context; project, editor and file are read from it on every call, and if any
 * is missing the call returns without doing anything.
 */
internal class LanguageServerChoosingRenamer(
    private val dataContext: DataContext
) : Renamer, TestableRenamer, DumbAware {

    /**
     * The bundle key comes from decryptString, so the label is looked up only after the
     * companion's tables are built.
     */
    override fun getPresentableText(): String = LanguageServerMessageBundle.i18n(decryptString(-10748, -23261))

    /**
     * Must be called on the EDT, because it reads the caret and then blocks that thread under a
     * modal progress dialog until every server round-trip has finished.
     */
    override fun performRename() {
        ThreadingAssertions.assertEventDispatchThread()

        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return

        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        // The caret offset is captured once, before the modal task starts; every server later
        // converts this same offset, so caret moves during the task have no effect.
        val editorOffset = editor.caretModel.offset
        val fileUri = DocumentUri.of(virtualFile)

        // Documents are saved before any request so pending editor changes are written out, and
        // saved again afterwards so the edits applied by the rename are written too.
        FileDocumentManager.getInstance().saveAllDocuments()
        // The suspend block runs while the EDT is blocked; the helpers below switch to
        // Dispatchers.EDT themselves for dialogs, hints and linked editing.
        runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decryptString(-10742, -2613))) {
            // linked editing ranges are preferred over an interactive rename
            if (!renameWithLinkedEditingRanges(project, fileUri, virtualFile, editor, document, editorOffset)) {
                // Reached only when no server returned a non-empty set of linked ranges.
                performInteractiveLanguageServerRename(project, virtualFile, editor, editorOffset, fileUri)
            }
        }

        FileDocumentManager.getInstance().saveAllDocuments()
    }

    /**
     * Test entry point that skips the dialog and sends newName straight to the servers; the assert
     * fires only when JVM assertions are enabled.
     */
    override fun performRename(newName: String) {
        ThreadingAssertions.assertEventDispatchThread()
        assert(ApplicationManager.getApplication().isUnitTestMode) { decryptString(-10741, 32546) }

        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return

        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        val editorOffset = editor.caretModel.offset
        val fileUri = DocumentUri.of(virtualFile)
        // A server qualifies only if it supports rename on both the server and the client feature
        // side for this file.
        val suitableServers = LanguageServerManager.getInstance(project)
            .findServerConfigurations { isSupported(virtualFile, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename) }
        // With no qualifying server the method returns before saving anything.
        if (suitableServers.isEmpty()) return

        FileDocumentManager.getInstance().saveAllDocuments()
        runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decryptString(-10751, 7100))) {
            for (server in suitableServers) {
                // The position is computed per server under a read action, because each server can
                // use its own position encoding for the same offset.
                val position = readAction { positionAt(server, document, editorOffset) }
                // Stops at the first server whose rename returns true: either an edit was applied
                // or the server replied with no edit. A false result, after a read-only or server
                // error, moves on to the next server.
                if (performRename(server, fileUri.asIdentifier(), position, newName)) {
                    break
                }
            }
        }

        FileDocumentManager.getInstance().saveAllDocuments()
    }

    /**
     * Tries the rename-capable servers in order and returns as soon as one handles the request. If
     * none does, or the loop ends early with an exception, it shows a cannot-refactor hint in the
     * editor.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        virtualFile: VirtualFile,
        editor: Editor,
        editorOffset: Int,
        fileUri: DocumentUri
    ) {
        val suitableServers = LanguageServerManager.getInstance(project)
            .findServerConfigurations { isSupported(virtualFile, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename) }

        // Only kept so its message can go into the hint; it stays null when every server simply
        // returned false.
        var exception: ResponseErrorException? = null
        try {
            val documentIdentifier = fileUri.asIdentifier()
            for (suitable in suitableServers) {
                if (performInteractiveLanguageServerRename(project, suitable, editor, editorOffset, virtualFile, documentIdentifier)) {
                    // Returning here skips the error hint below.
                    return
                }
            }
        } catch (ex: ResponseErrorException) {
            exception = ex
        }

        // no language server handled the rename
        withContext(Dispatchers.EDT) {
            // Hints need the EDT, hence the context switch inside this background coroutine.
            HintManager.getInstance().showErrorHint(editor, RefactoringBundle.getCannotRefactorMessage(exception?.message))
        }
    }

    /**
     * Returns false only when prepareRename answers null or no text range can be found, which lets
     * the caller try the next server. Once the dialog has been shown it returns true, whether the
     * user cancels or the rename fails, so later servers are not tried.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project, server: LanguageServerConfiguration<*>,
        editor: Editor, editorOffset: Int,
        virtualFile: VirtualFile,
        documentIdentifier: TextDocumentIdentifier
    ): Boolean {
        // Read access is needed to convert the caret offset against the document.
        val position = readAction { positionAt(server, editor, editorOffset) }

        // prepareRename is sent only if the server advertises it; otherwise prepareResult stays
        // null and rangeText falls back to the language's own identifier range.
        val prepareResult =
            if (server.isSupported(virtualFile, ServerFeatures.TextDocument.prepareRename, null)) {
                server.sendRequestAsync {
                    it.textDocumentService.prepareRename(PrepareRenameParams(documentIdentifier, position))
                } ?: return false
            } else null

        // The text found here becomes the dialog's initial value; a null range ends this server's
        // attempt.
        val text = readAction {
            rangeText(editor, prepareResult, server, editorOffset)
        } ?: return false

        withContext(Dispatchers.EDT) {
            // showInputDialog returns null when the user cancels, which leaves the block without
            // sending a rename.
            val newName = Messages.showInputDialog(
                project,
                RefactoringBundle.message("rename.title"),
                RefactoringBundle.message("rename.title"),
                null,
                text,
                null
            ) ?: return@withContext

            // Its Boolean result is ignored here, because its failures are already reported
            // through notifications.
            performRename(server, documentIdentifier, position, newName)
        }

        return true
    }

    /**
     * Sends the rename request and applies the returned edit. Returns true on success and also
     * when the server answers null, meaning it had nothing to change. After a read-only or server
     * error it posts a notification to the server's rename-error group and returns false.
     */
    internal suspend fun performRename(
        server: LanguageServerConfiguration<*>,
        documentIdentifier: TextDocumentIdentifier,
        position: Position,
        newName: String
    ): Boolean {
        try {
            val renameResult = server.sendRequestAsync {
                it.textDocumentService.rename(RenameParams(documentIdentifier, position, newName))
            }
            if (renameResult != null) {
                // Applying the edit inside one write command makes the changes to every file a
                // single undoable step, named from the bundle.
                writeCommandAction(server.project, RefactoringBundle.message(decryptString(-10749, -17284))) {
                    applyEdit(server, renameResult)
                }
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: ReadOnlyModificationException) {
            // Raised while applying the edit when a target document cannot be modified; the user
            // gets an error notification instead of a thrown exception.
            server.descriptor.clientCustomization.windowUserInterfaceSupport
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
                .createNotification(
                    LanguageServerMessageBundle.i18n(decryptString(-10745, -15219)),
                    LanguageServerMessageBundle.i18n(decryptString(-10750, 7549)),
                    NotificationType.ERROR
                )
                .notify(server.project)
            return false
        } catch (e: ResponseErrorException) {
            // When the server supplied a message, the text includes the error code and the
            // HTML-escaped message so the notification markup stays intact. Otherwise a generic
            // text is used.
            val message =
                if (e.responseError?.message != null) {
                    LanguageServerMessageBundle.i18n(
                        decryptString(-10752, 32735),
                        e.responseError.code,
                        MarkupEscaping.escapeForHtml(e.responseError.message)
                    )
                } else {
                    LanguageServerMessageBundle.i18n(decryptString(-10747, -15239))
                }
            server.descriptor.clientCustomization.windowUserInterfaceSupport
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
                .createNotification(
                    LanguageServerMessageBundle.i18n(decryptString(-10744, -2685)),
                    message,
                    NotificationType.ERROR
                )
                .notify(server.project)
            return false
        }
    }

    /**
     * Converts the document offset into an LSP Position in the server's encoding, so the character
     * column can differ from the raw offset when the line has non-ASCII text.
     */
    private fun positionAt(server: LanguageServerConfiguration<*>, editor: Editor, editorOffset: Int) =
        server.positionEncoding.offsetToPosition(editor.document, editorOffset)

    /**
     * Same conversion as the Editor overload, taking the Document directly for callers that
     * captured it earlier.
     */
    private fun positionAt(server: LanguageServerConfiguration<*>, document: Document, editorOffset: Int) =
        server.positionEncoding.offsetToPosition(document, editorOffset)

    /**
     * Picks the range whose text seeds the rename dialog. No prepare result, or a default-behavior
     * reply set to true, uses the language's identifier range at the caret. A bare Range or a
     * PrepareRenameResult is converted with the server's encoding; the placeholder of the latter
     * is ignored and only its range is used. A default-behavior reply set to false yields null.
     */
    private fun rangeText(
        editor: Editor,
        prepareResult: Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?,
        server: LanguageServerConfiguration<*>,
        editorOffset: Int
    ): String? {
        val documentText = editor.document.charsSequence
        val textRange =
            when {
                prepareResult == null -> {
                    server.descriptor.clientCustomization.languageSyntaxSupport
                        .findIdentifierRange(editor.document, editorOffset, null)
                }

                prepareResult.isFirst -> {
                    server.positionEncoding.rangeToTextRange(
                        editor.document,
                        prepareResult.first
                    )
                }

                prepareResult.isSecond -> {
                    server.positionEncoding.rangeToTextRange(
                        editor.document,
                        prepareResult.second.range
                    )
                }

                prepareResult.isThird && prepareResult.third.isDefaultBehavior -> {
                    server.descriptor.clientCustomization.languageSyntaxSupport
                        .findIdentifierRange(editor.document, editorOffset, null)
                }

                else -> null
            }
        // The range is cut from the whole document text; a null range gives a null result, which
        // makes the caller return false.
        return textRange?.subSequence(documentText)?.toString()
    }

    private fun applyEdit(
        server: LanguageServerConfiguration<*>,
        renameResult: WorkspaceEdit,
    ) {
        // The server's position encoding is passed so LSP ranges in every file of the edit map to
        // the right document offsets.
        WorkspaceEditApplier.applyEdit(server.positionEncoding, renameResult)
    }

    /**
     * Asks each server that supports linked editing for ranges at the caret and skips servers that
     * answer null or with no ranges. The first non-empty answer starts linked editing and returns
     * true; later servers are not asked. False means the caller falls back to an interactive
     * rename.
     */
    private suspend fun renameWithLinkedEditingRanges(
        project: Project,
        fileUri: DocumentUri,
        virtualFile: VirtualFile,
        editor: Editor,
        document: Document,
        fileOffset: Int
    ): Boolean {
        val suitableServers = LanguageServerManager.getInstance(project)
            .findServerConfigurations { isSupported(virtualFile, ServerFeatures.TextDocument.linkedEditingRange, ClientFeatures.TextDocument.linkedEditingRanges) }
        for (server in suitableServers) {
            // Converted per server, since encodings may differ.
            val position = readAction { positionAt(server, document, fileOffset) }
            val params = LinkedEditingRangeParams().apply {
                textDocument = fileUri.asIdentifier()
                this.position = position
            }
            val response = server.sendRequestAsync { it.textDocumentService.linkedEditingRange(params) } ?: continue
            if (response.ranges.isEmpty()) continue

            val textRange = readAction {
                // Only the first range supplies the current name; the full response, with all its
                // ranges, still goes into the target.
                server.positionEncoding.rangeToTextRange(document, response.ranges.first())
            }
            val text = textRange.subSequence(document.charsSequence).toString()
            // The target keeps the original offset and server id along with the response, so
            // linked editing is tied to this server and caret position.
            val target = LinkedEditingRangeTarget(text, DocumentUri.of(virtualFile), fileOffset, server.id, response)
            withContext(Dispatchers.EDT) {
                // Runs on the EDT because linked editing works directly in the editor.
                linkedEditingRange(editor, target)
            }

            return true
        }
        return false
    }

    /**
     * Both arrays have 12 slots. encodedStrings is filled once during class initialization, and
     * decodedStrings caches each decryptString result per slot.
     */
    private companion object {
        // obfuscated string table, entries are decoded lazily by decryptString
        private val encodedStrings: Array<String?>
        /**
         * A null slot means that entry has not been decoded yet.
         */
        private val decodedStrings: Array<String?>

        /**
         * Walks two packed sections, each with its own key and first chunk length. Each chunk is
         * followed by one character whose code gives the next chunk's length. Every chunk is
         * decoded and stored in the next free slot of strings.
         */
        init {
            val strings = arrayOfNulls<String>(12)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = ')'.code
            var position = -1
            var key = 92
            var lastSection = false
            // Trace of one step: position goes from -1 to 0, a chunk of chunkLength characters is
            // read, and position then lands on the length character. With a 3-character chunk,
            // indices 0 to 2 are read, index 3 holds the next length, and the next chunk starts at
            // 4.
            while (true) {
                position++
                if (position < dataLength) strings[count++] = decodeChunk(data.substring(position, position + chunkLength), key)
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                // The flag is set only after the first section ends, so the loop stops after the
                // second section.
                if (lastSection) {
                    break
                }
                // Resets the cursor state for the second section with its own key and first chunk
                // length.
                data = ""
                dataLength = data.length
                chunkLength = 16
                position = -1
                key = 72
                lastSection = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(12)
        }

        /**
         * XORs each character with key xor a mask chosen by index modulo 7, so the masks repeat
         * every seven characters. For example, index 8 gives 8 % 7 = 1 and the mask 17, so that
         * character is XORed with key xor 17.
         */
        private fun decodeChunk(chunk: String, key: Int): String {
            val chars = chunk.toCharArray()
            var index = 0
            // chunks of at most one character are transformed before the length is checked
            var checkLength = chars.size > 1
            while (!checkLength || index < chars.size) {
                val mask = when (index % 7) {
                    0 -> 30
                    1 -> 17
                    2 -> 27
                    3 -> 51
                    4 -> 118
                    5 -> 15
                    else -> 68
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
                checkLength = true
            }
            // Interning makes identical decoded chunks share one String instance.
            return String(chars).intern()
        }

        /**
         * Maps id to a slot by XORing it with a fixed constant and keeping the low 16 bits; the
         * slot must fall in 0..11 or the array access throws. The first call for a slot decodes
         * the entry and stores it, and later calls return the cached string.
         */
        private fun decryptString(id: Int, key: Int): String {
            val index = (id xor 0xffffd601.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                // A slot with no encoded entry returns an empty string and caches nothing.
                val chars = (encodedStrings[index] ?: return "").toCharArray()
                // The seed comes from a 256-entry substitution table, indexed by the low byte of
                // the first encoded character; values 0..254 are listed and anything else uses the
                // else branch.
                val seed = when (chars[0].code and 0xff) {
                    0 -> 38
                    1 -> 244
                    2 -> 77
                    3 -> 170
                    4 -> 96
                    5 -> 83
                    6 -> 224
                    7 -> 156
                    8 -> 106
                    9 -> 81
                    10 -> 11
                    11 -> 72
                    12 -> 249
                    13 -> 14
                    14 -> 86
                    15 -> 136
                    16 -> 49
                    17 -> 237
                    18 -> 102
                    19 -> 191
                    20 -> 112
                    21 -> 55
                    22 -> 239
                    23 -> 172
                    24 -> 182
                    25 -> 60
                    26 -> 31
                    27 -> 84
                    28 -> 195
                    29 -> 19
                    30 -> 92
                    31 -> 151
                    32 -> 217
                    33 -> 73
                    34 -> 193
                    35 -> 105
                    36 -> 144
                    37 -> 142
                    38 -> 41
                    39 -> 141
                    40 -> 201
                    41 -> 30
                    42 -> 179
                    43 -> 188
                    44 -> 98
                    45 -> 26
                    46 -> 36
                    47 -> 22
                    48 -> 162
                    49 -> 228
                    50 -> 209
                    51 -> 103
                    52 -> 27
                    53 -> 132
                    54 -> 25
                    55 -> 18
                    56 -> 35
                    57 -> 197
                    58 -> 101
                    59 -> 204
                    60 -> 17
                    61 -> 20
                    62 -> 216
                    63 -> 12
                    64 -> 255
                    65 -> 119
                    66 -> 74
                    67 -> 137
                    68 -> 199
                    69 -> 117
                    70 -> 113
                    71 -> 250
                    72 -> 247
                    73 -> 238
                    74 -> 13
                    75 -> 116
                    76 -> 181
                    77 -> 185
                    78 -> 125
                    79 -> 221
                    80 -> 202
                    81 -> 205
                    82 -> 234
                    83 -> 189
                    84 -> 133
                    85 -> 254
                    86 -> 82
                    87 -> 232
                    88 -> 65
                    89 -> 61
                    90 -> 32
                    91 -> 109
                    92 -> 163
                    93 -> 34
                    94 -> 52
                    95 -> 160
                    96 -> 127
                    97 -> 16
                    98 -> 95
                    99 -> 159
                    100 -> 53
                    101 -> 51
                    102 -> 212
                    103 -> 121
                    104 -> 200
                    105 -> 94
                    106 -> 208
                    107 -> 28
                    108 -> 24
                    109 -> 214
                    110 -> 124
                    111 -> 207
                    112 -> 37
                    113 -> 240
                    114 -> 68
                    115 -> 155
                    116 -> 246
                    117 -> 126
                    118 -> 0
                    119 -> 139
                    120 -> 161
                    121 -> 129
                    122 -> 57
                    123 -> 99
                    124 -> 8
                    125 -> 206
                    126 -> 168
                    127 -> 3
                    128 -> 187
                    129 -> 171
                    130 -> 169
                    131 -> 56
                    132 -> 4
                    133 -> 76
                    134 -> 150
                    135 -> 186
                    136 -> 157
                    137 -> 128
                    138 -> 241
                    139 -> 93
                    140 -> 235
                    141 -> 253
                    142 -> 79
                    143 -> 147
                    144 -> 134
                    145 -> 152
                    146 -> 33
                    147 -> 29
                    148 -> 63
                    149 -> 108
                    150 -> 100
                    151 -> 158
                    152 -> 91
                    153 -> 192
                    154 -> 97
                    155 -> 173
                    156 -> 176
                    157 -> 64
                    158 -> 219
                    159 -> 245
                    160 -> 164
                    161 -> 130
                    162 -> 175
                    163 -> 213
                    164 -> 146
                    165 -> 15
                    166 -> 62
                    167 -> 9
                    168 -> 69
                    169 -> 178
                    170 -> 233
                    171 -> 111
                    172 -> 222
                    173 -> 242
                    174 -> 6
                    175 -> 23
                    176 -> 252
                    177 -> 2
                    178 -> 220
                    179 -> 80
                    180 -> 225
                    181 -> 248
                    182 -> 10
                    183 -> 140
                    184 -> 236
                    185 -> 5
                    186 -> 149
                    187 -> 215
                    188 -> 115
                    189 -> 231
                    190 -> 46
                    191 -> 177
                    192 -> 145
                    193 -> 190
                    194 -> 122
                    195 -> 165
                    196 -> 167
                    197 -> 87
                    198 -> 85
                    199 -> 211
                    200 -> 138
                    201 -> 7
                    202 -> 123
                    203 -> 154
                    204 -> 67
                    205 -> 184
                    206 -> 58
                    207 -> 148
                    208 -> 59
                    209 -> 114
                    210 -> 44
                    211 -> 90
                    212 -> 107
                    213 -> 110
                    214 -> 48
                    215 -> 226
                    216 -> 180
                    217 -> 203
                    218 -> 39
                    219 -> 118
                    220 -> 104
                    221 -> 194
                    222 -> 183
                    223 -> 45
                    224 -> 71
                    225 -> 75
                    226 -> 251
                    227 -> 230
                    228 -> 54
                    229 -> 131
                    230 -> 218
                    231 -> 50
                    232 -> 120
                    233 -> 243
                    234 -> 135
                    235 -> 70
                    236 -> 153
                    237 -> 66
                    238 -> 21
                    239 -> 210
                    240 -> 40
                    241 -> 88
                    242 -> 166
                    243 -> 42
                    244 -> 227
                    245 -> 174
                    246 -> 143
                    247 -> 78
                    248 -> 47
                    249 -> 223
                    250 -> 1
                    251 -> 196
                    252 -> 43
                    253 -> 229
                    254 -> 198
                    else -> 89
                }
                // The even-index mask is the low byte of key minus the seed, wrapped into 0..255.
                // For instance, a low byte of 16 and a seed of 40 give -24, which becomes 232.
                var evenMask = (key and 0xff) - seed
                if (evenMask < 0) {
                    evenMask += 256
                }
                // The odd-index mask is built the same way from the second byte of key.
                var oddMask = ((key and 0xffff) ushr 8) - seed
                if (oddMask < 0) {
                    oddMask += 256
                }
                // Even and odd positions use separate masks. After each use, a mask is rotated
                // right by 3 bits within a byte and XORed with the character just decoded. For
                // example, rotating 9 gives 33 before that XOR, so each output depends on earlier
                // outputs of the same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenMask).toChar()
                        evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddMask).toChar()
                        oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Stored interned so repeated lookups return the same instance.
                decodedStrings[index] = String(chars).intern()
            }
            // Non-null here, because the slot was filled above or by an earlier call.
            return decodedStrings[index]!!
        }
    }
}
