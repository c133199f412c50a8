// Stand-in for the IntelliJ Platform's modal progress: on the EDT it keeps running EDT tasks until the action ends.
package com.intellij.platform.ide.progress

import com.intellij.openapi.application.EdtQueue
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    if (!EdtQueue.isEdt()) return runBlocking { action() }
    val job = GlobalScope.async(Dispatchers.Default) { action() }
    EdtQueue.pumpUntil { job.isCompleted }
    return runBlocking { job.await() }
}
