/*
 * Checks and expands Method.originReturn() calls in the instruction list built by the rest of the
 * transform chain, for insert-method transforms only. It runs after chain.proceed, so it sees the
 * finished list. It rejects a void target method, more than one call and a call not at the tail.
 * It then swaps that tail for the target method's own return instructions, taken from a copy of
 * destInsnList.
 */
package com.bellelor.simpleaop.transform.task.insert

import com.bellelor.simpleaop.exception.SimpleAopException
import com.bellelor.simpleaop.transform.data.InsertMethodTransformInfo
import com.bellelor.simpleaop.transform.task.ITransformTask
import com.bellelor.simpleaop.transform.task.data.Response
import com.bellelor.simpleaop.utils.MethodUtil
import com.bellelor.simpleaop.utils.OpcodeUtil
import com.bellelor.simpleaop.utils.clone
import com.bellelor.simpleaop.utils.findLastLabelNodeBeforeReturn
import com.bellelor.simpleaop.utils.returnInstructions
import com.bellelor.simpleaop.utils.toInsnList
import org.objectweb.asm.Type
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.LabelNode

class MethodOriginReturnTask : ITransformTask {

    override fun process(chain: ITransformTask.Chain): Response {
        val request = chain.request()
        val transformInfo = request.transformInfo
        // Proceeding first means this task edits the output of the later tasks, not the incoming
        // request.
        val response = chain.proceed(request)
        if (transformInfo !is InsertMethodTransformInfo) {
            return response
        }
        val returnType = Type.getReturnType(transformInfo.destMethodDesc)
        // "V" is the JVM descriptor for void; for example, a destMethodDesc of "(I)V" yields a
        // void return type.
        val isVoidMethod = returnType.descriptor == "V"
        var originReturnCount = 0
        response.insnList.forEach {
            if (MethodUtil.isOriginReturn(it)) {
                originReturnCount++
                if (isVoidMethod) {
                    throw SimpleAopException(
                        "返回值为void的函数中不建议使用Method.originReturn()",
                        transformInfo.sourceClassName,
                        transformInfo.sourceMethodName
                    )
                }
            }
        }
        // With no call there is nothing to rewrite, so the response passes through unchanged.
        if (originReturnCount == 0) {
            return response
        }
        if (originReturnCount > 1) {
            throw SimpleAopException(
                "Method.originReturn()不可多次调用",
                transformInfo.sourceClassName,
                transformInfo.sourceMethodName
            )
        }
        // 判断调用是否在末尾
        val isEndOfMethod = methodOriginReturnIsEndOfMethod(response.insnList)
        if (!isEndOfMethod) {
            throw SimpleAopException(
                "Method.originReturn()只允许写在函数末尾\n" +
                        "正确使用方法如下：\n" +
                        "public int test() {\n" +
                        "    ......\n" +
                        "    return Method.originReturn()\n" +
                        "}",
                transformInfo.sourceClassName,
                transformInfo.sourceMethodName
            )
        }
        // Nodes are copied in order until the last label before the return. There the target's
        // return instructions are appended and copying stops, so the label, the originReturn call
        // and the final return are dropped.
        val newInsnList = InsnList()
        // A clone of destInsnList is used here, not the request's list itself.
        val returnInsnList = request.destInsnList.clone().returnInstructions().toInsnList()
        val lastLabelNodeBeforeReturn = response.insnList.findLastLabelNodeBeforeReturn()
        for (insnNode in response.insnList) {
            if (insnNode === lastLabelNodeBeforeReturn) {
                newInsnList.add(returnInsnList)
                break
            }
            newInsnList.add(insnNode)
        }
        response.insnList = newInsnList
        return response
    }

    /**
     * 判断调用是否在末尾
     */
    private fun methodOriginReturnIsEndOfMethod(insnList: InsnList): Boolean {
        // Tracing [L1, call originReturn, ireturn, L2] backwards: L2 is skipped, ireturn sets
        // findReturnNode, and the call then gives true. A label between the call and the return
        // would stop the search and give false.
        var isEndOfMethod = false
        var findReturnNode = false
        // 直接从function尾部开始倒序遍历指令
        for (index in insnList.size() - 1 downTo 0) {
            val node = insnList[index]
            // 1.找到一个返回指令(return areturn...)
            if (OpcodeUtil.isReturn(node.opcode)) {
                findReturnNode = true
            }
            // 2.检测到label
            if (findReturnNode && node is LabelNode) {
                break
            }
            // This is checked even before a return opcode has been seen.
            if (MethodUtil.isOriginReturn(node)) {
                isEndOfMethod = true
                break
            }
        }
        return isEndOfMethod
    }

}
