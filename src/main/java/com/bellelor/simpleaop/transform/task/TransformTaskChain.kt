/*
 * Walks a task list by index, giving the current task a new chain that points at the next task.
 */
package com.bellelor.simpleaop.transform.task

import com.bellelor.simpleaop.transform.task.data.Request
import com.bellelor.simpleaop.transform.task.data.Response

class TransformTaskChain(
    private val replacerList: List<ITransformTask>,
    private val index: Int,
    private val request: Request
) : ITransformTask.Chain {

    override fun request(): Request = request

    override fun proceed(request: Request): Response {
        // An index past the end throws IndexOutOfBoundsException, so some task must end the chain.
        val currentProcessor = replacerList[index]
        val nextChain = TransformTaskChain(replacerList, index + 1, request)
        return currentProcessor.process(nextChain)
    }
}
