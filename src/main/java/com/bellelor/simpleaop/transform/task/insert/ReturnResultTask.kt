/*
 * Ends the chain by building the Response itself without calling proceed, so no later task runs
 * after this one.
 */
package com.bellelor.simpleaop.transform.task.insert

import com.bellelor.simpleaop.transform.data.InsertMethodTransformInfo
import com.bellelor.simpleaop.transform.task.ITransformTask
import com.bellelor.simpleaop.transform.task.data.Response

/**
 *
 * 返回最终结果task
 */
class ReturnResultTask : ITransformTask {

    override fun process(chain: ITransformTask.Chain): Response {
        val request = chain.request()
        val methodInfo = request.transformInfo

        if (methodInfo !is InsertMethodTransformInfo) {
            return Response(request.destInsnList, request.destLocalVariables)
        }

        // For insert transforms the response carries the cloned source instructions and locals;
        // any other info gets the request's destination instructions and locals.
        return Response(methodInfo.clonedSourceInsnList, methodInfo.clonedSourceLocalVariables)
    }
}
