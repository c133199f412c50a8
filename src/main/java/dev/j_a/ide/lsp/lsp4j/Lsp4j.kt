package dev.j_a.ide.lsp.lsp4j

import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.atomic.AtomicInteger

/** Hands out the work done and partial result tokens of one client. */
class IntWorkDoneSequence {
    private val counter = AtomicInteger()

    fun next(): Either<String, Int> = Either.forRight(counter.incrementAndGet())
}

/** Orders locations by URI, then by start position. */
object LocationComparator : Comparator<Location> {
    override fun compare(a: Location, b: Location): Int = compareValuesBy(
        a, b, { it.uri }, { it.range.start.line }, { it.range.start.character },
    )
}
