// Stand-in for the IntelliJ Platform's progress: blocking runs of coroutines and background progress indicators (recorded).
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking { action() }

/** A background progress as the status bar shows it. */
class ProgressIndicator(val title: String) {
    @Volatile var text: String? = null
    @Volatile var fraction: Double = 0.0
    @Volatile var isCancelable: Boolean = false
    @Volatile var isRunning: Boolean = true
        private set
    @Volatile var isCanceled: Boolean = false
        private set

    fun cancel() {
        isCanceled = true
        stop()
    }

    fun stop() {
        isRunning = false
    }
}

object ProgressManager {
    /** Every background progress shown, in order. */
    val shown: MutableList<ProgressIndicator> = CopyOnWriteArrayList()

    fun showBackgroundProgress(title: String): ProgressIndicator = ProgressIndicator(title).also { shown += it }
}
