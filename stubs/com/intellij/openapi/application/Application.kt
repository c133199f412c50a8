// Stand-in for the IntelliJ Platform (the host program that loads this plug-in): application, EDT and read actions.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext

class Application {
    /** The example and the tests leave this off, as a running IDE does. */
    @Volatile
    var isUnitTestMode: Boolean = false

    val isReadAccessAllowed: Boolean get() = ReadAccess.isAllowed()

    fun invokeAndWait(runnable: Runnable) = EdtQueue.invokeAndWait(runnable)

    fun <T> runReadAction(computable: () -> T): T = ReadAccess.run(computable)
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}

/** The event dispatch thread: one thread of its own that runs a queue of tasks. */
object EdtQueue {
    val queue = LinkedBlockingQueue<Runnable>()
    private val thread = Thread({ while (true) runTask(queue.take()) }, "EDT").apply { isDaemon = true; start() }

    fun isEdt(): Boolean = Thread.currentThread() === thread

    private fun runTask(task: Runnable) {
        try {
            task.run()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /** Runs queued EDT tasks on the calling EDT thread until [done], as a modal progress does. */
    fun pumpUntil(done: () -> Boolean) {
        while (!done()) queue.poll(5, TimeUnit.MILLISECONDS)?.let(::runTask)
    }

    fun invokeAndWait(runnable: Runnable) {
        if (isEdt()) return runnable.run()
        val task = FutureTask(runnable, null)
        queue.put(task)
        try {
            task.get()
        } catch (e: java.util.concurrent.ExecutionException) {
            throw e.cause ?: e
        }
    }
}

private object EdtDispatcher : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext): Boolean = !EdtQueue.isEdt()
    override fun dispatch(context: CoroutineContext, block: Runnable) = EdtQueue.queue.put(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

object ReadAccess {
    private val depth = ThreadLocal.withInitial { 0 }

    fun isAllowed(): Boolean = depth.get() > 0 || EdtQueue.isEdt()

    fun <T> run(action: () -> T): T {
        depth.set(depth.get() + 1)
        try {
            return action()
        } finally {
            depth.set(depth.get() - 1)
        }
    }
}

suspend fun <T> readAction(action: () -> T): T = ReadAccess.run(action)

object ReadActionProcessor {
    @JvmStatic
    fun <T> wrapInReadAction(processor: com.intellij.util.Processor<in T>): com.intellij.util.Processor<T> =
        com.intellij.util.Processor { t -> ReadAccess.run { processor.process(t) } }
}
