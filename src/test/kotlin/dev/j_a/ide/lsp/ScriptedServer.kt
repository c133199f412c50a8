package dev.j_a.ide.lsp

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.services.LanguageServer
import java.io.BufferedInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.appendText

/**
 * Test helper: a language server process that answers each request method with the result its script names
 * (`"method": result`; `"seq:method": [...]` answers with each in turn; `"merge:method": {...}` answers with the
 * params and these members), sends the script's messages `"after:method": [...]` once it got that method (or
 * `"after:response:ID"`, the client's answer to its request ID), and
 * writes each message it receives, one a line, to its log. `${ROOT}` in the script stands for the root URI.
 */
object ScriptedServer {
    @JvmStatic
    fun main(args: Array<String>) {
        val text = Files.readString(Path.of(args[0]))
        var script = JsonParser.parseString(text).asJsonObject
        val turns = HashMap<String, Int>()
        val log = Path.of(args[1])
        val input = BufferedInputStream(System.`in`)
        while (true) {
            val message = read(input) ?: return
            log.appendText("$message\n")
            val method = message.get("method")?.asString ?: "response:${message.get("id").asString}"
            if (method == "initialize") {
                val root = message.getAsJsonObject("params").get("rootUri").asString.removeSuffix("/") + "/"
                script = JsonParser.parseString(text.replace("\${ROOT}", root)).asJsonObject
            }
            if (message.has("id") && message.has("method")) {
                val merged = script.getAsJsonObject("merge:$method")?.let { extra ->
                    message.getAsJsonObject("params").deepCopy().also { p -> extra.entrySet().forEach { (k, v) -> p.add(k, v) } }
                }
                val turn = turns.merge(method, 1, Int::plus)!! - 1
                val sequence = script.getAsJsonArray("seq:$method")?.let { it.get(minOf(turn, it.size() - 1)) }
                val result = merged ?: sequence ?: script.get(method) ?: if (method == "shutdown") JsonNull.INSTANCE else null
                val response = JsonObject().apply { addProperty("jsonrpc", "2.0"); add("id", message.get("id")) }
                if (result != null) response.add("result", result)
                else response.add("error", JsonParser.parseString("""{"code":-32601,"message":"no $method"}"""))
                write(response)
            }
            script.get("after:$method")?.asJsonArray?.forEach { write(it) }
            if (method == "exit") return
        }
    }

    private fun read(input: InputStream): JsonObject? {
        var length = 0
        while (true) {
            val line = StringBuilder()
            while (true) {
                val c = input.read()
                if (c < 0) return null
                if (c == '\n'.code) break
                if (c != '\r'.code) line.append(c.toChar())
            }
            if (line.isEmpty()) break
            if (line.startsWith("Content-Length:")) length = line.substring(15).trim().toInt()
        }
        return JsonParser.parseString(String(input.readNBytes(length), Charsets.UTF_8)).asJsonObject
    }

    private fun write(message: JsonElement) {
        val bytes = message.toString().toByteArray(Charsets.UTF_8)
        synchronized(System.out) {
            System.out.write("Content-Length: ${bytes.size}\r\n\r\n".toByteArray())
            System.out.write(bytes)
            System.out.flush()
        }
    }
}

/** A descriptor whose server is a [ScriptedServer] for the files with [extension]. */
class ScriptedDescriptor(id: String, private val extension: String, script: String) : LanguageServerDescriptor<LanguageServer>(id) {
    private val scriptFile: Path = Files.createTempFile("script", ".json").also { Files.writeString(it, script) }
    val log: Path = Files.createTempFile("server", ".log")

    override fun createCommandLine(project: Project) = listOf(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
        ScriptedServer::class.java.name, scriptFile.toString(), log.toString(),
    )

    override fun isSupported(file: VirtualFile) = file.extension == extension

    /** The messages the server received with [method], as they came. */
    fun received(method: String): List<JsonObject> = received().filter { it.get("method")?.asString == method }

    fun received(): List<JsonObject> = Files.readAllLines(log).map { JsonParser.parseString(it).asJsonObject }

    /** The client's answer to the server's request [id], once it came (within ten seconds). */
    fun answer(id: String): JsonObject {
        repeat(200) {
            received().firstOrNull { !it.has("method") && it.get("id")?.asString == id }?.let { return it }
            Thread.sleep(50)
        }
        error("no answer to $id")
    }
}
