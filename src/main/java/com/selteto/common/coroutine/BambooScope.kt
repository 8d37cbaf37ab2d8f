/*
 * Process-wide coroutine scope that dispatches on the main thread.
 */
package com.selteto.common.coroutine

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/*
 *
 *@function 全局的coroutine scope
 *
 */
object BambooScope : CoroutineScope {

    /**
     * With a supervisor job, a failing child does not cancel the scope or its siblings.
     */
    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
}
