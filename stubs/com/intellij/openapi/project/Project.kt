// Stand-in for the IntelliJ Platform's Project: a folder on disk, its services and its message bus.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.util.messages.MessageBus
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Project(val basePath: String) : Disposable {
    val name: String get() = Path.of(basePath).fileName.toString()
    val messageBus = MessageBus()
    private val services = ConcurrentHashMap<Class<*>, Any>()
    private val disposables = CopyOnWriteArrayList<Disposable>()

    @Volatile
    var isDisposed: Boolean = false
        private set

    val baseDir: com.intellij.openapi.vfs.VirtualFile?
        get() = com.intellij.openapi.vfs.LocalFileSystem.findFileByPath(basePath)

    /** A service is made once per project, by a constructor that takes the project, else by one without arguments. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getService(cls: Class<T>): T = services.computeIfAbsent(cls) {
        val instance = runCatching { cls.getConstructor(Project::class.java).newInstance(this) }
            .getOrElse { cls.getConstructor().newInstance() }
        if (instance is Disposable) disposables += instance
        instance
    } as T

    fun <T : Any> registerService(cls: Class<T>, instance: T) {
        services[cls] = instance
        if (instance is Disposable) disposables += instance
    }

    /** Closing the project disposes its services, the last made first. */
    override fun dispose() {
        isDisposed = true
        disposables.reversed().forEach { it.dispose() }
    }
}

interface DumbAware
