// Stand-in for the IntelliJ Platform's processors and queries.
package com.intellij.util

fun interface Processor<T> {
    fun process(t: T): Boolean
}

interface Query<T> {
    fun findAll(): Collection<T>
    fun findFirst(): T?
    fun forEach(consumer: Processor<in T>): Boolean
}

object CommonProcessors {
    class FindFirstProcessor<T> : Processor<T> {
        var foundValue: T? = null
            private set

        override fun process(t: T): Boolean {
            foundValue = t
            return false
        }
    }
}
