package example

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import dev.ide.lsp.impl.LanguageServerManager2
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

/** The features that `start` reports, with the client feature each needs. */
private val features: List<Pair<ServerFeature, dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature?>> = listOf(
    ServerFeatures.TextDocument.hover to ClientFeatures.TextDocument.hover,
    ServerFeatures.TextDocument.references to ClientFeatures.TextDocument.references,
    ServerFeatures.TextDocument.implementation to ClientFeatures.TextDocument.implementation,
    ServerFeatures.TextDocument.rename to ClientFeatures.TextDocument.rename,
    ServerFeatures.TextDocument.prepareRename to null,
    ServerFeatures.TextDocument.linkedEditingRange to ClientFeatures.TextDocument.linkedEditingRanges,
    ServerFeatures.TextDocument.codeAction to ClientFeatures.TextDocument.codeAction,
    ServerFeatures.TextDocument.documentHighlight to ClientFeatures.TextDocument.documentHighlight,
    ServerFeatures.TextDocument.documentLink to ClientFeatures.TextDocument.documentLink,
    ServerFeatures.TextDocument.selectionRange to ClientFeatures.TextDocument.selectionRange,
    ServerFeatures.TextDocument.callHierarchy to ClientFeatures.TextDocument.callHierarchy,
    ServerFeatures.TextDocument.inlayHint to ClientFeatures.TextDocument.inlayHint,
    ServerFeatures.TextDocument.semanticTokens to ClientFeatures.TextDocument.semanticTokens,
    ServerFeatures.TextDocument.diagnostic to ClientFeatures.TextDocument.diagnostic,
)

private const val USAGE = """usage: PROJECT_DIR JOB FILE [ARGS...]
jobs:
  start FILE                   the servers started for FILE and the features they support for it
  edit FILE OFFSET TEXT JOB…   types TEXT at OFFSET of FILE, then runs JOB"""

/** Opens [path] in an editor with the caret at [offset]; waits until its servers have it open. */
fun openEditor(project: Project, path: String, offset: Int): Editor {
    val file = LocalFileSystem.findFileByPath(project.basePath + "/" + path) ?: error("No file $path in ${project.basePath}")
    val editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, offset), true)!!
    runBlocking { (LanguageServerManager.getInstance(project) as LanguageServerManager2).openFile(file).await() }
    return editor
}

fun runJob(project: Project, args: List<String>) {
    val job = args.getOrNull(0)
    val path = args.getOrNull(1) ?: error(USAGE)
    when (job) {
        "start" -> {
            val editor = openEditor(project, path, 0)
            val configurations = LanguageServerManager.getInstance(project).findServerConfigurations { true }
            for (configuration in configurations) {
                val supported = features.filter { (server, client) -> configuration.isSupported(editor.virtualFile, server, client) }
                println("${configuration.serverInfo?.name ?: configuration.id.value}: ${supported.joinToString(" ") { it.first.toString() }}")
            }
        }
        "edit" -> {
            val editor = openEditor(project, path, 0)
            com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(project, "edit", null, Runnable {
                editor.document.insertString(args[2].toInt(), args[3])
            })
            runJob(project, args.drop(4))
        }
        else -> error(USAGE)
    }
}

fun main(args: Array<String>) {
    if (args.size < 3) {
        System.err.println(USAGE)
        exitProcess(2)
    }
    loadPlugin(typeScriptDescriptor(), cssDescriptor(), htmlDescriptor(), jsonDescriptor())
    val project = ProjectManager.openProject(args[0])
    try {
        runJob(project, args.drop(1))
    } finally {
        project.dispose()
    }
    exitProcess(0)
}
