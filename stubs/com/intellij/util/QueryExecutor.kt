// Stand-in for the IntelliJ Platform's query executors.
package com.intellij.util

interface QueryExecutor<Result, Param> {
    fun execute(queryParameters: Param, consumer: Processor<in Result>): Boolean
}
