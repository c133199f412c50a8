package dev.j_a.ide.lsp4j

import com.intellij.openapi.diagnostic.Logger
import kotlin.coroutines.cancellation.CancellationException

/** Runs what a server asked for, logging a failure instead of passing it back to lsp4j. */
object RunSafely {
    private val LOG = Logger.getInstance(RunSafely::class.java)

    inline fun <T> run(what: String, block: () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        log(what, e)
        null
    }

    fun log(what: String, e: Exception) = LOG.warn(what, e)
}
