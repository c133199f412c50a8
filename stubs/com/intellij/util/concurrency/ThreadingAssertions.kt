// Stand-in for the IntelliJ Platform's threading assertions.
package com.intellij.util.concurrency

import com.intellij.openapi.application.EdtQueue
import com.intellij.openapi.application.ReadAccess

object ThreadingAssertions {
    @JvmStatic
    fun assertEventDispatchThread() = check(EdtQueue.isEdt()) { "Access is allowed from the EDT only" }

    @JvmStatic
    fun assertBackgroundThread() = check(!EdtQueue.isEdt()) { "Access from the EDT is not allowed" }

    @JvmStatic
    fun assertNoReadAccess() = check(!ReadAccess.isAllowed()) { "Must not be executed under a read action" }
}
