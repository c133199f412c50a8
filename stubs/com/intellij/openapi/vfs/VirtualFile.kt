// Stand-in for the IntelliJ Platform's virtual file system: files are the files on disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

class VirtualFile internal constructor(val toNioPath: Path) {
    val name: String get() = toNioPath.fileName.toString()
    val path: String get() = toNioPath.toString()
    val url: String get() = toNioPath.toUri().toString()
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    val isValid: Boolean get() = Files.exists(toNioPath)
    val isDirectory: Boolean get() = Files.isDirectory(toNioPath)
    val isWritable: Boolean get() = Files.isWritable(toNioPath)
    val parent: VirtualFile? get() = toNioPath.parent?.let { LocalFileSystem.file(it) }

    fun createChildData(requestor: Any?, name: String): VirtualFile {
        val child = toNioPath.resolve(name)
        Files.createDirectories(child.parent)
        // An existing child is kept and still reported as created, where the platform's
        // createChildData throws an IOException.
        if (!Files.exists(child)) Files.createFile(child)
        LocalFileSystem.fireChanged(child, VirtualFileManager.ChangeType.Created)
        return LocalFileSystem.file(child)
    }

    fun move(requestor: Any?, newParent: VirtualFile) = moveTo(newParent.toNioPath.resolve(name))

    fun rename(requestor: Any?, newName: String) = moveTo(toNioPath.resolveSibling(newName))

    private fun moveTo(target: Path) {
        val document = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getCachedDocument(this)
        if (document != null) com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().saveDocument(document)
        Files.move(toNioPath, target)
        // A move or rename is reported only as a Created event at the new path, with no event for
        // the old one; the platform reports it as a move or a property change.
        LocalFileSystem.fireChanged(target, VirtualFileManager.ChangeType.Created)
    }

    fun delete(requestor: Any?) {
        toNioPath.toFile().deleteRecursively()
        LocalFileSystem.fireChanged(toNioPath, VirtualFileManager.ChangeType.Deleted)
    }

    override fun equals(other: Any?): Boolean = other is VirtualFile && other.toNioPath == toNioPath
    override fun hashCode(): Int = toNioPath.hashCode()
    override fun toString(): String = "file://$path"
}

object LocalFileSystem {
    @JvmStatic
    fun getInstance(): LocalFileSystem = this

    internal fun file(path: Path): VirtualFile = VirtualFile(path.toAbsolutePath().normalize())

    fun findFileByPath(path: String): VirtualFile? = Path.of(path).takeIf { Files.exists(it) }?.let(::file)

    fun findFileByNioFile(path: Path): VirtualFile? = findFileByPath(path.toString())

    internal fun fireChanged(path: Path, type: VirtualFileManager.ChangeType) {
        VirtualFileManager.listeners.forEach { it(file(path), type) }
    }
}

object VirtualFileManager {
    enum class ChangeType { Created, Changed, Deleted }

    /** Called with each file created, changed on disk or deleted. */
    val listeners: MutableList<(VirtualFile, ChangeType) -> Unit> = java.util.concurrent.CopyOnWriteArrayList()

    @JvmStatic
    fun getInstance(): VirtualFileManager = this

    fun findFileByUrl(url: String): VirtualFile? =
        runCatching { Path.of(java.net.URI(url)) }.getOrNull()?.let { LocalFileSystem.findFileByNioFile(it) }
}
