/*
 * Finds references to the symbol at an editor offset by asking each language server configuration
 * that supports reference requests for the file. Each result is handed to a caller-supplied
 * processor as a PSI file and text range. The public entry resolves the file to configurations and
 * a document URI. The second overload converts the offset into a per-configuration position, loads
 * locations through a PSI-scoped cache, sorts them, and maps each one back to a PSI file and range
 * inside read actions. Log text and the first part of the request key come from a string table
 * filled when the object is initialised.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import dev.ide.lsp.impl.createRequestKey
import dev.ide.lsp.impl.loadWithPsiCache
import dev.j_a.ide.lsp.lsp4j.LocationComparator
import kotlinx.coroutines.ensureActive
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import kotlin.coroutines.coroutineContext

/**
 * Keeps no per-search state; each call works only on its arguments and the shared string tables.
 */
internal object LanguageServerReferencesSearch {

    // Packed string table, decoded lazily by decryptString
    private val encryptedStrings: Array<String?>
    /**
     * Parallel to encryptedStrings by slot: a null entry means that slot has not been decoded yet,
     * and once set it is reused by every later decryptString call.
     */
    private val decryptedStrings: Array<String?>

    /**
     * Both unpack calls fill the same five-slot array, the second starting at the count returned
     * by the first, so their segments land in consecutive slots; decryptedStrings is sized to
     * match.
     */
    init {
        val strings = arrayOfNulls<String>(5)
        val count = unpackStrings("", 22, 113, strings, 0)
        unpackStrings("", 5, 46, strings, count)
        encryptedStrings = strings
        decryptedStrings = arrayOfNulls(5)
    }

    /**
     * Keeps only configurations whose server and client both support references and returns false
     * when none do, otherwise delegates with the file's document URI. It asserts a background
     * thread without read access because the delegate takes its own read actions and suspends on
     * server requests.
     */
    suspend fun processReferences(
        project: Project,
        virtualFile: VirtualFile,
        offset: Int,
        includeDeclaration: Boolean,
        processor: suspend (LanguageServerConfiguration<*>, PsiFile, TextRange) -> Boolean
    ): Boolean {
        ThreadingAssertions.assertBackgroundThread()
        ThreadingAssertions.assertNoReadAccess()
        val serverConfigurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations({ isSupportedFile(virtualFile, this) })
        if (serverConfigurations.isEmpty()) {
            return false
        }
        val documentUri = DocumentUri.of(virtualFile)
        return processReferences(project, serverConfigurations, documentUri, offset, includeDeclaration,
            processor)
    }

    /**
     * Configurations are queried in iteration order. The result is true only when every location
     * reached was accepted. A configuration whose cached lookup yields null is skipped rather than
     * treated as failure.
     */
    suspend fun processReferences(
        project: Project,
        configurations: Collection<LanguageServerConfiguration<*>>,
        documentUri: DocumentUri,
        offset: Int,
        includeDeclaration: Boolean,
        processor: suspend (LanguageServerConfiguration<*>, PsiFile, TextRange) -> Boolean
    ): Boolean {
        ThreadingAssertions.assertBackgroundThread()
        // The document is resolved once and shared by all configurations; only the
        // offset-to-position conversion differs per configuration.
        val document = readAction { findDocument(documentUri, project) }
            ?: return false
        for (configuration in configurations) {
            // Checks cancellation between configurations so a cancelled search stops before
            // sending the next server request.
            coroutineContext.ensureActive()
            val locations = try {
                val position = readAction { configuration.toPosition(document, offset) }
                loadCachedReferences(project, configuration, documentUri, position, includeDeclaration)
                    ?: continue
            } catch (e: ResponseErrorException) {
                configuration.logger.warn(
                    "${decryptString(12295, -12655)}${configuration.id}${decryptString(12293, -12440)}$documentUri",
                    e)
                return false
            }
            // Process references in consistent order
            val sortedLocations = locations.sortedWith(LocationComparator)
            for (location in sortedLocations) {
                coroutineContext.ensureActive()
                // Locations whose URI does not resolve to a PSI file in the project are skipped
                // without calling the processor.
                val psiFileAndTextRange = readAction { location.toPsiFileAndRange(project, configuration) }
                    ?: continue
                // A processor returning false leaves both loops at once and returns false to the
                // caller.
                if (!processor(configuration, psiFileAndTextRange.first, psiFileAndTextRange.second)) return false
            }
        }
        return true
    }

    /**
     * The request key is built from the request name, URI, position and includeDeclaration flag,
     * and the lambda passed to loadWithPsiCache is what issues the reference request to the
     * server.
     */
    private suspend fun loadCachedReferences(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        documentUri: DocumentUri,
        position: Position,
        includeDeclaration: Boolean,
    ): List<Location>? = loadWithPsiCache(project, configuration,
        createRequestKey(decryptString(12294, 7172), documentUri, position, includeDeclaration),
    ) { ReferenceLocationsRequest(configuration, documentUri, position).resume() }

    /**
     * Both the server-side and client-side references feature must be supported for the file.
     */
    private fun isSupportedFile(file: VirtualFile, configuration: LanguageServerConfiguration<*>): Boolean =
        configuration.isSupported(file, ServerFeatures.TextDocument.references,
            ClientFeatures.TextDocument.references)

    private fun findDocument(uri: DocumentUri, project: Project): Document? = uri.findDocument(project)

    /**
     * Uses the configuration's own position encoding, so one offset can map to different character
     * columns for servers that count characters differently.
     */
    private fun LanguageServerConfiguration<*>.toPosition(document: Document, offset: Int): Position =
        positionEncoding.offsetToPosition(document, offset)

    /**
     * Converts the range with the same configuration's encoding against the target PSI file's
     * document, mirroring how the request position was produced; returns null when the URI has no
     * PSI file.
     */
    private fun Location.toPsiFileAndRange(
        project: Project,
        configuration: LanguageServerConfiguration<*>
    ): Pair<PsiFile, TextRange>? {
        val file = DocumentUri.of(uri).findPsiFile(project)
            ?: return null
        return file to configuration.positionEncoding.rangeToTextRange(file.fileDocument, range)
    }

    // Splits a packed blob into length-prefixed segments and unmasks each one
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        // The first segment's length is firstLength; after each segment, the char at the current
        // index holds the next segment's length and is skipped. For example, with firstLength 3,
        // chars 0..2 form a segment, char 3 gives the next length, and the next segment starts at
        // 4. Returns the next free slot so a second call can continue after it.
        var count = start
        var length = firstLength
        var index = -1
        while (index + 1 < packed.length) {
            index++
            target[count++] = unmaskSegment(packed.substring(index, index + length), key)
            index += length
            if (index >= packed.length) {
                return count
            }
            length = packed[index].code
        }
        return count
    }

    private fun unmaskSegment(segment: String, key: Int): String {
        val chars = segment.toCharArray()
        var index = 0
        do {
            // Each char is XORed with key XOR a mask that cycles through seven values by position,
            // so position 7 reuses the mask of position 0.
            val mask = when (index % 7) {
                0 -> 59
                1 -> 31
                2 -> 120
                3 -> 41
                4 -> 87
                5 -> 74
                else -> 55
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
            index++
        } while (index < chars.size)
        // Interned so equal decoded strings share one instance.
        return String(chars).intern()
    }

    private fun decryptString(id: Int, seed: Int): String {
        // The id is XORed with a fixed constant and cut to 16 bits to pick the slot; decoding
        // happens only on the first request for that slot.
        val slot = (id xor 0x3006) and 0xffff
        if (decryptedStrings[slot] == null) {
            // An empty table entry returns an empty string and leaves the slot uncached, so later
            // calls check it again.
            val chars = (encryptedStrings[slot] ?: return "").toCharArray()
            // The starting shift is chosen by the low byte of the first encoded char, through
            // tableShift.
            val shift = tableShift(chars[0].code and 0xff)
            // Even positions start from the seed's low byte and odd positions from its second
            // byte, each minus the shift and wrapped into 0..255; for example, a low byte of 10
            // with shift 20 gives -10, wrapped to 246.
            var evenKey = (seed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((seed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (index in chars.indices) {
                if (index % 2 == 0) {
                    chars[index] = (chars[index].code xor evenKey).toChar()
                    // The key is rotated right by three bits within a byte and then mixed with the
                    // just-decoded char, so each output char depends on all earlier chars of the
                    // same parity; for example, key 1 rotates to 32 before the XOR.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
                } else {
                    chars[index] = (chars[index].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
                }
            }
            // Stored in the cache so later calls with the same id return the cached value without
            // decoding again.
            decryptedStrings[slot] = String(chars).intern()
        }
        return decryptedStrings[slot]!!
    }

    /**
     * Maps each value 0..254 to a fixed byte and everything else to 2; callers pass values already
     * masked to 0..255.
     */
    private fun tableShift(value: Int): Int = when (value) {
        0 -> 220
        1 -> 207
        2 -> 1
        3 -> 9
        4 -> 91
        5 -> 255
        6 -> 253
        7 -> 237
        8 -> 86
        9 -> 90
        10 -> 160
        11 -> 159
        12 -> 29
        13 -> 247
        14 -> 92
        15 -> 230
        16 -> 138
        17 -> 171
        18 -> 52
        19 -> 205
        20 -> 215
        21 -> 33
        22 -> 37
        23 -> 58
        24 -> 250
        25 -> 46
        26 -> 55
        27 -> 170
        28 -> 26
        29 -> 35
        30 -> 240
        31 -> 166
        32 -> 144
        33 -> 211
        34 -> 122
        35 -> 234
        36 -> 59
        37 -> 20
        38 -> 161
        39 -> 189
        40 -> 137
        41 -> 31
        42 -> 158
        43 -> 3
        44 -> 218
        45 -> 73
        46 -> 104
        47 -> 244
        48 -> 101
        49 -> 110
        50 -> 162
        51 -> 124
        52 -> 25
        53 -> 236
        54 -> 24
        55 -> 47
        56 -> 214
        57 -> 198
        58 -> 219
        59 -> 50
        60 -> 15
        61 -> 75
        62 -> 165
        63 -> 183
        64 -> 125
        65 -> 98
        66 -> 66
        67 -> 63
        68 -> 245
        69 -> 5
        70 -> 53
        71 -> 96
        72 -> 83
        73 -> 174
        74 -> 128
        75 -> 208
        76 -> 4
        77 -> 111
        78 -> 8
        79 -> 223
        80 -> 181
        81 -> 28
        82 -> 192
        83 -> 45
        84 -> 224
        85 -> 51
        86 -> 152
        87 -> 67
        88 -> 116
        89 -> 149
        90 -> 87
        91 -> 107
        92 -> 117
        93 -> 135
        94 -> 187
        95 -> 185
        96 -> 132
        97 -> 57
        98 -> 147
        99 -> 102
        100 -> 32
        101 -> 129
        102 -> 27
        103 -> 103
        104 -> 235
        105 -> 203
        106 -> 156
        107 -> 196
        108 -> 252
        109 -> 242
        110 -> 176
        111 -> 182
        112 -> 38
        113 -> 169
        114 -> 23
        115 -> 64
        116 -> 191
        117 -> 142
        118 -> 120
        119 -> 241
        120 -> 109
        121 -> 175
        122 -> 221
        123 -> 126
        124 -> 89
        125 -> 40
        126 -> 243
        127 -> 130
        128 -> 43
        129 -> 60
        130 -> 199
        131 -> 232
        132 -> 246
        133 -> 195
        134 -> 7
        135 -> 54
        136 -> 71
        137 -> 112
        138 -> 70
        139 -> 173
        140 -> 172
        141 -> 164
        142 -> 167
        143 -> 100
        144 -> 119
        145 -> 154
        146 -> 229
        147 -> 217
        148 -> 210
        149 -> 212
        150 -> 248
        151 -> 68
        152 -> 139
        153 -> 82
        154 -> 155
        155 -> 200
        156 -> 188
        157 -> 113
        158 -> 180
        159 -> 249
        160 -> 56
        161 -> 197
        162 -> 134
        163 -> 178
        164 -> 77
        165 -> 6
        166 -> 222
        167 -> 190
        168 -> 76
        169 -> 148
        170 -> 74
        171 -> 10
        172 -> 151
        173 -> 85
        174 -> 157
        175 -> 36
        176 -> 95
        177 -> 227
        178 -> 21
        179 -> 18
        180 -> 163
        181 -> 213
        182 -> 186
        183 -> 238
        184 -> 201
        185 -> 34
        186 -> 226
        187 -> 42
        188 -> 177
        189 -> 193
        190 -> 153
        191 -> 49
        192 -> 146
        193 -> 17
        194 -> 106
        195 -> 65
        196 -> 105
        197 -> 22
        198 -> 13
        199 -> 80
        200 -> 108
        201 -> 81
        202 -> 14
        203 -> 69
        204 -> 140
        205 -> 145
        206 -> 72
        207 -> 143
        208 -> 239
        209 -> 61
        210 -> 16
        211 -> 209
        212 -> 118
        213 -> 88
        214 -> 136
        215 -> 97
        216 -> 30
        217 -> 133
        218 -> 233
        219 -> 0
        220 -> 94
        221 -> 19
        222 -> 127
        223 -> 228
        224 -> 121
        225 -> 141
        226 -> 251
        227 -> 168
        228 -> 150
        229 -> 184
        230 -> 84
        231 -> 179
        232 -> 216
        233 -> 204
        234 -> 131
        235 -> 41
        236 -> 48
        237 -> 62
        238 -> 123
        239 -> 11
        240 -> 99
        241 -> 254
        242 -> 194
        243 -> 78
        244 -> 225
        245 -> 93
        246 -> 231
        247 -> 202
        248 -> 79
        249 -> 12
        250 -> 206
        251 -> 115
        252 -> 114
        253 -> 44
        254 -> 39
        else -> 2
    }
}
