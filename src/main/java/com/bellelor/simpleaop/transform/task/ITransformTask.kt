/*
 * Defines a chain contract: each task receives a Chain that exposes the current request and can
 * forward a request onward.
 */
package com.bellelor.simpleaop.transform.task

import com.bellelor.simpleaop.transform.task.data.Request
import com.bellelor.simpleaop.transform.task.data.Response

interface ITransformTask {

    fun process(chain: Chain): Response

    interface Chain {
        fun request(): Request
        fun proceed(request: Request): Response
    }

}
