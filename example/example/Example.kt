/*
 * Runs one language-server feature against a project from the command line and prints what it
 * yields. main registers the TypeScript, CSS, HTML and JSON server descriptors and opens the
 * project, using a temporary copy for rename and codeAction. It then hands the job and its
 * arguments to runJob and exits with 0 on success, 1 with the error message on any throwable, or 2
 * when too few arguments are given. Each job opens its file with openEditor, or with
 * openEditorWithDiagnostics when it needs settled diagnostics, then calls the plugin's feature
 * class the way the IDE would and prints the results. The edit job changes the document first and
 * then re-enters runJob with the arguments that follow it.
 */
package example

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.Notification
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.ui.Messages
import dev.ide.lsp.features.rename.LanguageServerRenamerFactory
import com.intellij.find.findUsages.FindUsagesOptions
import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter
import com.intellij.find.usages.api.SearchTarget
import com.intellij.find.usages.api.UsageSearchParameters
import com.intellij.openapi.progress.ProgressManager
import dev.ide.lsp.features.references.usage.LanguageServerFindUsagesHandlerFactory
import dev.ide.lsp.features.references.usage.LanguageServerPsiUsage
import dev.ide.lsp.features.references.usage.LanguageServerUsageSearcher
import dev.ide.lsp.features.references.usage.LanguageServerUsageTargetProvider
import dev.j_a.ide.lsp.api.features.references.usage.LanguageServerUsageTargetElement
import dev.j_a.ide.lsp.features.references.symbol.LanguageServerSymbol
import dev.j_a.ide.lsp.features.references.symbol.LanguageServerSymbolSearchTarget
import dev.ide.lsp.features.codeAction.LanguageServerPlaceholderIntention
import dev.ide.lsp.features.diagnostics.ExternalLanguageServerDiagnosticsAnnotator
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree.LanguageServerCallHierarchyProvider
import dev.j_a.ide.lsp.features.inlayHints.LanguageServerInlayHintsCollector
import org.eclipse.lsp4j.InlayHintKind
import dev.app.ide.lsp.features.semanticToken.SemanticTokensAnnotator
import dev.ide.lsp.features.documentLink.DocumentLinkAnnotator
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.DefinitionsScopedSearch
import dev.j_a.ide.lsp.api.descriptor.customization.ClientLanguageSyntaxSupport
import dev.j_a.ide.lsp.api.psi.LanguageServerFakePsiElement
import dev.j_a.ide.lsp.features.documentHighlight.LanguageServerHighlightUsagesHandler
import dev.j_a.ide.lsp.features.documentation.LanguageServerDocumentationTargetProvider
import dev.javalang.ide.lsp.features.implementation.LanguageServerImplementationsSearch
import dev.lsp.features.selectionRange.LanguageServerExtendWordSelectionHandler
import com.intellij.openapi.fileEditor.FileDocumentManager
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

/**
 * Printed to stderr when main gets fewer than three arguments. runJob also throws it as its error
 * message when the file argument is missing or the job is unknown, so main prints it then too.
 */
private const val USAGE = """usage: PROJECT_DIR JOB FILE [ARGS...]
jobs:
  start FILE                   the servers started for FILE and the features they support for it
  edit FILE OFFSET TEXT JOB…   types TEXT at OFFSET of FILE, then runs JOB
  select FILE OFFSET           the ranges that extending the selection at OFFSET goes through
  highlight FILE OFFSET        the usages of the symbol at OFFSET highlighted in the editor
  implementations FILE OFFSET  the implementations of the symbol at OFFSET
  hover FILE OFFSET            the documentation of the element at OFFSET, as HTML
  links FILE                   the document links: range and target
  tokens FILE                  the semantic tokens: range, type and modifiers
  callers FILE OFFSET          the callers of the function at OFFSET, two levels deep
  inlays FILE                  the inlay hints: offset, kind and label
  diagnostics FILE             the diagnostics: severity, range, message and quick fixes
  codeActions FILE OFFSET      the titles of the code actions at OFFSET
  codeAction FILE OFFSET TITLE applies the code action TITLE at OFFSET in a copy of the project; prints the
                               file's new text and the files it creates
  usages FILE OFFSET           the usages of the symbol at OFFSET (find usages' usage infos)
  symbolUsages FILE OFFSET     the usages of the symbol at OFFSET (its symbol's usage search)
  rename FILE OFFSET NEWNAME   renames the symbol at OFFSET in a copy of the project; prints the changed files"""

/**
 * Opens the file like [openEditor], then plays the IDE's daemon: a server may push the file's diagnostics more than
 * once, each push restarting its highlighting, so this waits until no restart has come for a second (at most 20 s).
 */
fun openEditorWithDiagnostics(project: Project, path: String, offset: Int): Editor {
    // Holds the time of the last highlighting restart for the file. The listener writes it and the
    // wait loop below reads it, hence the atomic. It starts at 0, so maxOf(start, 0) is start
    // until the first restart arrives.
    val restarted = java.util.concurrent.atomic.AtomicLong()
    val file = LocalFileSystem.findFileByPath(project.basePath + "/" + path)
    // The listener is added before the file is opened, so restarts caused during opening count. A
    // null argument means every file was restarted, and that counts as a restart of this one.
    DaemonCodeAnalyzer.getInstance(project).restartListeners += { if (it == null || it.virtualFile == file) restarted.set(System.currentTimeMillis()) }
    val editor = openEditor(project, path, offset)
    val start = System.currentTimeMillis()
    // Example: opened at t=0 and restarted at t=1500 gives a return at about t=2500. With no
    // restart at all it returns at t=1000. If restarts keep coming, it stops at t=20000
    // regardless.
    while (System.currentTimeMillis() - maxOf(start, restarted.get()) < 1_000 && System.currentTimeMillis() - start < 20_000) Thread.sleep(20)
    return editor
}

/** Where [element] lies, as file:line:column (1-based) with the text of its line. */
fun describe(element: PsiElement): String {
    // Line and column come from the document of the element's file, not from the PSI tree.
    val document = element.containingFile.fileDocument
    val line = document.getLineNumber(element.textOffset)
    // Example: textOffset 14 on a line starting at offset 10 gives column 4, which is printed as
    // 5.
    val column = element.textOffset - document.getLineStartOffset(line)
    val text = document.getText(TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line))).trim()
    return "${element.containingFile.name}:${line + 1}:${column + 1}: $text"
}

/**
 * Every step is asserted with !!, so an editor with no project or file, or a file without PSI,
 * throws a NullPointerException.
 */
fun psiFile(editor: Editor): PsiFile = PsiManager.getInstance(editor.project!!).findFile(editor.virtualFile!!)!!

/** Opens [path] in an editor with the caret at [offset]; waits until its servers have it open. */
fun openEditor(project: Project, path: String, offset: Int): Editor {
    // The path is taken relative to the project's base directory. A missing file ends the job with
    // this error.
    val file = LocalFileSystem.findFileByPath(project.basePath + "/" + path) ?: error("No file $path in ${project.basePath}")
    // Counts the progress entries shown so far, so that awaitProgress looks only at those begun
    // after this open.
    val before = ProgressManager.shown.size
    val editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, offset), true)!!
    // The cast is needed because openFile is declared on LanguageServerManager2. runBlocking
    // blocks until the servers' open of the file completes.
    runBlocking { (LanguageServerManager.getInstance(project) as LanguageServerManager2).openFile(file).await() }
    awaitProgress(before)
    return editor
}

/**
 * Waits as a user waits for the IDE to be ready: up to a second for a server's progress to begin, then until all
 * that began have ended (at most half a minute); prints them.
 */
private fun awaitProgress(before: Int) {
    // The 30-second limit covers both waiting phases. If it runs out, the function returns without
    // printing anything.
    val start = System.currentTimeMillis()
    while (System.currentTimeMillis() - start < 30_000) {
        val begun = ProgressManager.shown.drop(before)
        // If no progress has begun after one second, the servers are taken to need none.
        if (begun.isEmpty() && System.currentTimeMillis() - start > 1_000) return
        // Returns only once every progress begun since the open has stopped running, printing each
        // title once.
        if (begun.isNotEmpty() && begun.none { it.isRunning }) {
            begun.forEach { println("(progress: ${it.title})") }
            return
        }
        Thread.sleep(20)
    }
}

/** What the IDE's usage search is asked: the project's usages of a target. */
class SymbolSearchParameters(override val project: Project, override val target: SearchTarget) : UsageSearchParameters {
    /**
     * Usages are searched in the project's own files only.
     */
    override val searchScope = GlobalSearchScope.projectScope(project)
}

/**
 * args[0] is the job and args[1] the file. The remaining elements are the job's own arguments,
 * parsed with toInt where an offset is expected, so a non-number ends the job with an exception.
 */
fun runJob(project: Project, args: List<String>) {
    val job = args.getOrNull(0)
    val path = args.getOrNull(1) ?: error(USAGE)
    when (job) {
        "start" -> {
            val editor = openEditor(project, path, 0)
            // The filter accepts every configuration. Per-file support is checked feature by
            // feature below.
            val configurations = LanguageServerManager.getInstance(project).findServerConfigurations { true }
            for (configuration in configurations) {
                // A feature is listed only if the configuration supports it for this file with its
                // paired client feature. prepareRename is paired with null.
                val supported = features.filter { (server, client) -> configuration.isSupported(editor.virtualFile, server, client) }
                // Prints the server's reported name, or the configuration id when the server sent
                // none.
                println("${configuration.serverInfo?.name ?: configuration.id.value}: ${supported.joinToString(" ") { it.first.toString() }}")
            }
        }
        "edit" -> {
            val editor = openEditor(project, path, 0)
            // Document changes must happen inside a write command, so the insert is wrapped in
            // one.
            com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(project, "edit", null, Runnable {
                editor.document.insertString(args[2].toInt(), args[3])
            })
            // Everything after TEXT forms the next job with its own file, e.g. "edit a.ts 5 x
            // hover a.ts 6". That job opens the file again and sees the inserted text.
            runJob(project, args.drop(4))
        }
        "select" -> {
            val offset = args[2].toInt()
            val editor = openEditor(project, path, offset)
            // The selection handler reads the PSI, which requires a read action.
            val ranges = ApplicationManager.getApplication().runReadAction {
                LanguageServerExtendWordSelectionHandler().select(psiFile(editor), editor.document.charsSequence, offset, editor)
            }
            // Newlines in the range's text are escaped so that each range prints on one line.
            ranges.forEach { println("$it ${it.subSequence(editor.document.charsSequence).toString().replace("\n", "\\n")}") }
        }
        "highlight" -> {
            val editor = openEditor(project, path, args[2].toInt())
            // Highlighting adds highlighters to the editor. The loop below lists every highlighter
            // the editor then has.
            LanguageServerHighlightUsagesHandler(editor, psiFile(editor)).highlightUsages()
            editor.highlighters.forEach { println("${it.range} ${it.kind}: ${it.range.subSequence(editor.document.charsSequence)}") }
        }
        "implementations" -> {
            val offset = args[2].toInt()
            val editor = openEditor(project, path, offset)
            val psi = psiFile(editor)
            // Uses the syntax range of the element at the offset, falling back to an empty range
            // at the offset.
            val range = ClientLanguageSyntaxSupport().findElementRange(psi, offset) ?: TextRange(offset, offset)
            val element = LanguageServerFakePsiElement(psi, range, null, null)
            val parameters = DefinitionsScopedSearch.SearchParameters(element, GlobalSearchScope.projectScope(project), true)
            // The processor returns true so the search goes on through all implementations.
            LanguageServerImplementationsSearch().execute(parameters) { println(describe(it)); true }
        }
        "hover" -> {
            val offset = args[2].toInt()
            val editor = openEditor(project, path, offset)
            for (target in LanguageServerDocumentationTargetProvider().documentationTargets(psiFile(editor), offset)) {
                // Any result other than Documentation, including null, prints "no documentation".
                println((runBlocking { target.computeDocumentation() } as? DocumentationResult.Documentation)?.html ?: "no documentation")
            }
        }
        "links", "tokens" -> {
            val editor = openEditor(project, path, 0)
            // Both annotators are driven the same way. Links print their tooltip, while tokens
            // print their text attributes.
            val annotator = if (job == "links") DocumentLinkAnnotator() else SemanticTokensAnnotator()
            for (annotation in annotator.runFor(psiFile(editor), editor)) {
                val text = annotation.range.subSequence(editor.document.charsSequence)
                println("${annotation.range} $text ${if (job == "links") annotation.tooltip else annotation.textAttributes}")
            }
        }
        "callers" -> {
            val editor = openEditor(project, path, args[2].toInt())
            // Answers only the three data ids the call hierarchy provider asks for by name. Any
            // other id gets null.
            val dataContext = DataContext { id -> mapOf("project" to project, "editor" to editor, "virtualFile" to editor.virtualFile)[id] }
            val provider = LanguageServerCallHierarchyProvider()
            // When no function is at the caret, the job prints a message and returns.
            val target = provider.getTarget(dataContext) ?: return println("no call hierarchy")
            val tree = provider.createHierarchyBrowser(target).treeStructure
            fun show(node: HierarchyNodeDescriptor, depth: Int) {
                println("  ".repeat(depth) + node.presentableText)
                // The root is at depth 0, so children are built for depths 0 and 1. This prints
                // the function, its callers and their callers.
                if (depth < 2) tree.buildChildren(node).forEach { show(it as HierarchyNodeDescriptor, depth + 1) }
            }
            show(tree.baseDescriptor, 0)
        }
        "inlays" -> {
            val editor = openEditor(project, path, 0)
            // One collector per hint kind, each with its own sink, so every printed inlay is
            // tagged with the kind that produced it.
            for (kind in InlayHintKind.entries) {
                val sink = InlayTreeSink()
                LanguageServerInlayHintsCollector(kind).collectFromElement(psiFile(editor), sink)
                sink.inlays.forEach { println("${it.offset} $kind ${it.text}") }
            }
        }
        "diagnostics" -> {
            // Diagnostics arrive as server pushes, so the job waits until highlighting restarts
            // have stopped before reading them.
            val editor = openEditorWithDiagnostics(project, path, 0)
            for (annotation in ExternalLanguageServerDiagnosticsAnnotator().runFor(psiFile(editor), editor)) {
                val text = annotation.range.subSequence(editor.document.charsSequence)
                println("${annotation.severity} ${annotation.range} '$text': ${annotation.message}")
                annotation.fixes.forEach { println("  fix: $it") }
            }
        }
        "codeActions", "codeAction" -> {
            // Waiting for diagnostics first lets collect pass the diagnostics that overlap the
            // caret to the servers.
            val editor = openEditorWithDiagnostics(project, path, args[2].toInt())
            val actions = LanguageServerPlaceholderIntention.collect(project, editor, psiFile(editor))
            if (job == "codeActions") return actions.forEach { println(it.getText()) }
            // Takes the first action whose title equals TITLE exactly, so duplicate titles resolve
            // to the earliest.
            val action = actions.firstOrNull { it.getText() == args[3] } ?: error("No code action ${args[3]}")
            // Snapshots every path under the project (a temporary copy, see main) so that files
            // the action creates can be found afterwards.
            val before = java.io.File(project.basePath).walk().toSet()
            action.invoke(project, editor, psiFile(editor))
            // Prints the edited file's text as held by its open document.
            print(editor.document.getText())
            for (created in java.io.File(project.basePath).walk().filter { it.isFile && it !in before }) {
                // A created file with no document prints as "null".
                val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.findFileByPath(created.path)!!)
                print("--- created ${created.name}\n${document?.getText()}")
            }
        }
        "usages", "symbolUsages" -> {
            val editor = openEditor(project, path, args[2].toInt())
            for (target in LanguageServerUsageTargetProvider().getTargets(editor, psiFile(editor))) {
                // The cast fails with an exception for any target not produced from a
                // language-server usage target element.
                val element = (target as PsiElement2UsageTargetAdapter).element as LanguageServerUsageTargetElement
                println("target ${describe(element)}")
                if (job == "usages") {
                    val handler = LanguageServerFindUsagesHandlerFactory().createFindUsagesHandler(element, false)!!
                    // Reports each usage the find-usages handler finds. The processor returns true
                    // to keep the search going.
                    handler.processElementUsages(element, { println(describe(it.element)); true }, FindUsagesOptions(project))
                    continue
                }
                // Rebuilds the symbol from the element's server, file URI and target range, so the
                // symbol search sees the same target as the usages branch.
                val symbol = LanguageServerSymbol(element.configurationId, DocumentUri.of(element.contextFile.virtualFile), element.targetRange)
                val parameters = SymbolSearchParameters(project, LanguageServerSymbolSearchTarget(symbol))
                // collectSearchRequest is asserted non-null. findAll gathers every usage before
                // printing starts.
                for (usage in LanguageServerUsageSearcher().collectSearchRequest(parameters)!!.findAll()) {
                    usage as LanguageServerPsiUsage
                    println(describe(LanguageServerFakePsiElement(usage.file, usage.range, null, null)) + " (${usage.usageType})")
                }
            }
        }
        "rename" -> {
            val editor = openEditor(project, path, args[2].toInt())
            // Snapshots the text of every file in the temporary copy. Changed files are found
            // later by comparing against it.
            val files = java.io.File(project.basePath).walk().filter { it.isFile }.associateWith { it.readText() }
            val dataContext = DataContext { id -> mapOf("project" to project, "editor" to editor, "virtualFile" to editor.virtualFile)[id] }
            // Zero or several renamers both print "no rename".
            val renamer = LanguageServerRenamerFactory().createRenamers(dataContext).singleOrNull() ?: return println("no rename")
            // Queues the new name as the answer to the rename input dialog, should one be shown.
            Messages.answers += args[3]
            // The rename runs on the event dispatch thread, and the job waits until it finishes.
            ApplicationManager.getApplication().invokeAndWait { renamer.performRename() }
            // A shown input dialog means the rename went through the dialog; an error hint means
            // it was refused.
            if (Messages.shown.none { it.kind == "input" } && HintManager.errorHints.isEmpty()) {
                // neither a dialog nor a refusal: the renamer started linked editing, and the user types the new name over the name at the caret
                val range = ClientLanguageSyntaxSupport().findIdentifierRange(editor.document, args[2].toInt(), null)!!
                // Typing the name is a document change and so needs a write command. The
                // identifier range is looked up at the original offset.
                WriteCommandAction.runWriteCommandAction(project, "type", null, Runnable { editor.document.replaceString(range.startOffset, range.endOffset, args[3]) })
                // Linked editing changes only this document, so only its text is printed.
                return print(editor.document.getText())
            }
            Notification.shown.forEach { println("${it.type}: ${it.title} ${it.content}") }
            HintManager.errorHints.forEach { println("error hint: $it") }
            // Compares disk contents with the snapshot and prints each file whose text changed.
            for ((file, text) in files) if (file.readText() != text) println("--- ${file.name}\n${file.readText()}")
        }
        else -> error(USAGE)
    }
}

/**
 * args are PROJECT_DIR, JOB and FILE followed by the job's own arguments.
 */
fun main(args: Array<String>) {
    if (args.size < 3) {
        System.err.println(USAGE)
        exitProcess(2)
    }
    // Descriptors and the startup activity must be registered before the project is opened, so the
    // startup activity can start the servers for it.
    loadPlugin(typeScriptDescriptor(), cssDescriptor(), htmlDescriptor(), jsonDescriptor())
    // rename and codeAction write files, so they run on a copy in a new temporary directory and
    // PROJECT_DIR stays unchanged.
    val dir = if (args[1] != "rename" && args[1] != "codeAction") args[0] else
        java.nio.file.Files.createTempDirectory("example").toFile().also { java.io.File(args[0]).copyRecursively(it) }.path
    val project = ProjectManager.openProject(dir)
    val status = try {
        runJob(project, args.drop(1))
        0
    } catch (e: Throwable) {
        // Prints only the message, or the exception itself when there is none. This is how
        // error(USAGE) reaches the user.
        System.err.println(e.message ?: e.toString())
        1
    } finally {
        // The project is disposed whether the job succeeded or failed, before the process exits.
        project.dispose()
    }
    exitProcess(status)
}
