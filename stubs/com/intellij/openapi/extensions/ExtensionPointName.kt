// Stand-in for the IntelliJ Platform's extension points: what a plugin.xml registers, registered in code.
package com.intellij.openapi.extensions

import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
    val extensionList: MutableList<T> = CopyOnWriteArrayList()

    fun register(extension: T) {
        extensionList += extension
    }
}
