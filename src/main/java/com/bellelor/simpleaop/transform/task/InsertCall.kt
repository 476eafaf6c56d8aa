/*
 * Builds code for insertion into a target method by running a fixed sequence of five transform
 * tasks over one request. execute packs the constructor arguments into a Request, starts a
 * TransformTaskChain at index 0 and returns the Response the chain yields. Each task receives a
 * chain positioned at the following task, so list order is the order in which the tasks can act.
 */
package com.bellelor.simpleaop.transform.task

import com.bellelor.simpleaop.context.SimpleAopContext
import com.bellelor.simpleaop.model.FieldInfo
import com.bellelor.simpleaop.transform.data.InsertMethodTransformInfo
import com.bellelor.simpleaop.transform.task.data.Request
import com.bellelor.simpleaop.transform.task.data.Response
import com.bellelor.simpleaop.transform.task.insert.GetFieldTask
import com.bellelor.simpleaop.transform.task.insert.MethodGetLocalVariableTask
import com.bellelor.simpleaop.transform.task.insert.MethodInvokeSuperTask
import com.bellelor.simpleaop.transform.task.insert.MethodOriginCallAndReturnTask
import com.bellelor.simpleaop.transform.task.insert.ReturnResultTask
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.LocalVariableNode

class InsertCall(
    private val context: SimpleAopContext,
    private val className:String,
    private val superClassName: String,
    private val allFields: List<FieldInfo>,
    private val insertMethodTransformInfo: InsertMethodTransformInfo,
    private val destInsnList: InsnList,
    private val destLocalVariables: List<LocalVariableNode>,
    private val newCreate:Boolean
) {

    /**
     * The chain visits these tasks front to back, and the last task must return a Response without
     * calling proceed.
     */
    private val processorList = listOf(
        MethodInvokeSuperTask(),
        GetFieldTask(),
        MethodGetLocalVariableTask(),
        MethodOriginCallAndReturnTask(),
        ReturnResultTask()
    )

    fun execute(): Response {
        val request = Request(
            context,
            className,
            superClassName,
            allFields,
            insertMethodTransformInfo,
            destInsnList,
            destLocalVariables,
            newCreate
        )
        val chain = TransformTaskChain(processorList, 0, request)
        return chain.proceed(request)
    }

}
