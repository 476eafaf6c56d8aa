/*
 * Checks how an aspect method uses Method.call(), Method.callVoid(), Method.getLocalVariable() and
 * Method.originReturn(), and then expands it. After the rest of the chain has produced the
 * aspect's instructions, the code scans them, rejects misuse with SimpleAopException, and puts a
 * cloned target body (request.destInsnList) in place of the single call. If the call ends the
 * aspect, the body keeps its own returns and nothing after the call is copied. Otherwise the body
 * loses its returns, so the aspect's later code still runs. resetLocalVariable then renumbers
 * local slots so the inserted body does not collide with aspect locals, and the new instructions
 * and local variable table are written back into the response.
 */
package com.bellelor.simpleaop.transform.task.insert

import com.bellelor.simpleaop.exception.SimpleAopException
import com.bellelor.simpleaop.transform.data.InsertMethodTransformInfo
import com.bellelor.simpleaop.transform.task.ITransformTask
import com.bellelor.simpleaop.transform.task.data.Response
import com.bellelor.simpleaop.utils.MethodUtil
import com.bellelor.simpleaop.utils.OpcodeUtil
import com.bellelor.simpleaop.utils.clone
import com.bellelor.simpleaop.utils.findLastLabelNodeIndexBeforeReturn
import com.bellelor.simpleaop.utils.toInsnList
import com.bellelor.simpleaop.utils.withoutReturnInstructions

import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.LocalVariableNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * Method.call()/Method.callVoid()/Method.getLocalVariable()/Method.originReturn()的使用检查和处理
 */
class MethodOriginCallTask : ITransformTask {
    override fun process(chain: ITransformTask.Chain): Response {
        val request = chain.request()
        val transformInfo = request.transformInfo

        if (transformInfo !is InsertMethodTransformInfo) {
            return chain.proceed(request)
        }

        // The chain runs first, so the checks below see the instruction list it produced; other
        // transform kinds pass through unchanged above.
        val response = chain.proceed(request)


        /**
         * Method.call()/Method.callVoid()在方法中的调用次数
         */
        var invokeCallCount = 0
        // Holds the last call/callVoid node seen. Once the count checks below pass there is
        // exactly one, so the later !! uses always find a value.
        var invokeMethodCallNodeData: InvokeMethodCallProcessData? = null
        // The return type comes from the target method's descriptor: a void target must be wrapped
        // with callVoid, and any other return type with call.
        val isVoidMethod = Type.getReturnType(transformInfo.destMethodDesc).descriptor == "V"
        /**
         * 是否在Method.call()/Method.callVoid()之前调用了Method.getLocalVariable()方法，这种情况不允许
         */
        var invokeGetLocalVariableBeforeMethodCall = false
        /**
         * 是否在Method.call()/Method.callVoid()之前调用了Method.originReturn()方法，这种情况不允许
         */
        var invokeOriginReturnBeforeMethodCall = false
        // The branches exclude each other. getLocalVariable and originReturn are flagged only
        // while no call has been seen, so uses after the call are allowed.
        response.insnList.forEach {
            //使用了Method.call()
            if (MethodUtil.isCall(it)) {
                invokeCallCount++
                invokeMethodCallNodeData = InvokeMethodCallProcessData(it)
                // A void target used with call() throws on the spot, before the rest of the list
                // is scanned.
                if (isVoidMethod) {
                    //无返回值的方法还调用Method.call()
                    throw SimpleAopException("请使用Method.callVoid()", transformInfo.sourceClassName, transformInfo.sourceMethodName)
                }
            }
            //使用了Method.callVoid()
            else if (MethodUtil.isCallVoid(it)) {
                invokeCallCount++
                invokeMethodCallNodeData = InvokeMethodCallProcessData(it)
                if (!isVoidMethod) {
                    //有返回值的方法还调用Method.callVoid()
                    throw SimpleAopException("请使用Method.call()", transformInfo.sourceClassName, transformInfo.sourceMethodName)
                }
            }
            //使用了Method.getLocalVariable()
            else if (MethodUtil.isGetLocalVariable(it) && invokeCallCount == 0) {
                invokeGetLocalVariableBeforeMethodCall = true
            }
            //使用了Method.originReturn()
            else if (MethodUtil.isOriginReturn(it) && invokeCallCount == 0) {
                invokeOriginReturnBeforeMethodCall = true
            }
        }
        //没有Method.call()/Method.callVoid()
        if (invokeCallCount == 0) {
            //没有调用Method.call()/Method.callVoid()却调用Method.originReturn()
            if (invokeOriginReturnBeforeMethodCall) {
                // With no call at all, originReturn is reported ahead of getLocalVariable when
                // both occur; with neither, the response is returned unchanged.
                throw SimpleAopException("函数中未调用Method.call()/Method.callVoid()，不允许使用Method.originReturn()",
                    transformInfo.sourceClassName, transformInfo.sourceMethodName)
            }
            //没有调用Method.call()/Method.callVoid()却调用Method.getLocalVariable()
            if (invokeGetLocalVariableBeforeMethodCall) {
                throw SimpleAopException("函数中未调用Method.call()/Method.callVoid()，不允许使用Method.getLocalVariable()",
                    transformInfo.sourceClassName, transformInfo.sourceMethodName)
            }
            //如果没有Method.call()/Method.callVoid()调用，直接结束函数
            return response
        }

        /**
         * Method.call()/Method.callVoid()调用在方法的结尾，且后面没有其它指令
         */
        val methodCallIsEndOfMethod = methodCallIsEndOfMethod(response.insnList, isVoidMethod)

        //在Method.call()/Method.callVoid()之前使用了Method.originReturn()
        if (invokeOriginReturnBeforeMethodCall) {
            // This is reached only when a call exists. A misplaced originReturn is reported first,
            // then a misplaced getLocalVariable, then a repeated call.
            throw SimpleAopException("Method.originReturn()不允许在Method.call()/Method.callVoid()之前调用",
                transformInfo.sourceClassName, transformInfo.sourceMethodName)
        }
        //在Method.call()/Method.callVoid()之前使用了Method.getLocalVariable()
        if (invokeGetLocalVariableBeforeMethodCall) {
            throw SimpleAopException("Method.getLocalVariable()不允许在Method.call()/Method.callVoid()之前调用",
                transformInfo.sourceClassName, transformInfo.sourceMethodName)
        }
        //使用了不止一次Method.call()或者Method.callVoid()
        if (invokeCallCount > 1) {
            throw SimpleAopException("Method.call()或者Method.callVoid()不可多次调用",
                transformInfo.sourceClassName, transformInfo.sourceMethodName)
        }

        /**
         * 1、将Method.call()和Method.callVoid()替换成要插入的代码
         */

        if (isVoidMethod) {
            //Method.callVoid()不能被赋值
            if (!methodCallIsEndOfMethod) {
                // The node after callVoid is taken to be the pop that discards its result; a store
                // right after that pop means the discarded value was being assigned.
                val pop = invokeMethodCallNodeData!!.invokeMethodCallNode.next
                val afterPop = pop.next
                /**
                 *  8: pop
                 * case 1: 9: lstore_2
                 * case 2: 9: putstatic # x
                 * case 3: 9: putfield # x
                 */
                if (OpcodeUtil.isStore(afterPop.opcode)) {
                    throw SimpleAopException("不允许将Method.callVoid()的返回值进行赋值",
                        transformInfo.sourceClassName, transformInfo.sourceMethodName)
                }
            }
        } else {
            //Method.call()不能被赋值
            if (!methodCallIsEndOfMethod) {
                /**
                 *  Method.call()的返回值被赋值时，下一条指令为checkcast
                 */
                val next = invokeMethodCallNodeData!!.invokeMethodCallNode.next
                // A CHECKCAST right after call() means its result is being cast for assignment,
                // which is rejected. This check is skipped when the call ends the method, where a
                // cast before the return is expected.
                if (next.opcode == Opcodes.CHECKCAST) {
                    throw SimpleAopException("不允许将Method.call()的返回值进行赋值",
                        transformInfo.sourceClassName, transformInfo.sourceMethodName)
                }
            }
        }

        /**
         * 将Method.call()/Method.callVoid()替换成要插入的代码
         * 重新校正LocalVariableTable，和原函数经过字节码替换后的代码一致
         */

        val newLocalVariables: List<LocalVariableNode>
        val newInsnList = InsnList()
        // When the call ends the aspect, the aspect instructions before the call are copied and
        // the full cloned body, returns included, is appended, so the body's own returns finish
        // the method.
        if (methodCallIsEndOfMethod) {
            //复制要插入的代码
            val destInsnList = request.destInsnList.clone()
            //重新校正局部变量序号
            newLocalVariables = resetLocalVariable(
                transformInfo.parameterCount,
                response.insnList,
                destInsnList,
                response.localVariables,
                request.destLocalVariables
            )
            for (it in response.insnList) {
                if (MethodUtil.isCall(it) || MethodUtil.isCallVoid(it)) {
                    // Adding an InsnList moves its nodes into newInsnList. The break drops
                    // everything after the call, including the aspect's trailing return.
                    newInsnList.add(destInsnList)
                    //插入代码后，Method.call()/Method.callVoid()后不在有其他代码
                    break
                } else {
                    newInsnList.add(it)
                }
            }
        } else {
            //将要插入的方法去除return
            val destInsnList = request.destInsnList.clone().withoutReturnInstructions().toInsnList()
            //重新校正局部变量序号
            newLocalVariables = resetLocalVariable(
                transformInfo.parameterCount,
                response.insnList,
                destInsnList,
                response.localVariables,
                request.destLocalVariables
            )
            // Here the return-free body takes the place of the call (and its pop), and the
            // aspect's remaining instructions follow it.
            response.insnList.forEach {
                if (invokeMethodCallNodeData!!.inHandleRange(it)) {
                    // When a pop follows the call, this branch runs twice. ASM clears destInsnList
                    // on the first add, so the second add inserts nothing and the pop is simply
                    // dropped.
                    newInsnList.add(destInsnList)
                } else {
                    newInsnList.add(it)
                }
            }
        }

        // Both fields are replaced together so the instructions match the renumbered local
        // variable table.
        response.insnList = newInsnList
        response.localVariables = newLocalVariables
        return response
    }

    /**
     * Method.call()或者Method.callVoid()在方法的最后，后面无其他代码
     */
    private fun methodCallIsEndOfMethod(insnList: InsnList, isVoidMethod: Boolean): Boolean {
        var result = false
        // For a void target, the block between the last label before the return and the label
        // before it is searched; the call counts as the end only if it sits in that final block.
        if (isVoidMethod) {
            /**
             * 查找上一个标签之后到return之间的代码中有无Method.call()/Method.callVoid()
             *     //这里是if()的代码，不相关
             *     11: nop
             *     12: invokestatic #27(Method.call())
             *     15: nop
             *     //这里是函数真正结束的第一个标签
             *     L7
             *     //方法正常结束的return语句
             *     18: return
             * 如果存在就说明方法结束在Method.call()/Method.callVoid()上
             */
            var lastLabelIndex = insnList.findLastLabelNodeIndexBeforeReturn()
            // The pre-decrement starts at the node just before that label. If the index is 0 or
            // less, the loop never runs and the result stays false.
            while (--lastLabelIndex >= 0) {
                val insnNode = insnList[lastLabelIndex]
                if (MethodUtil.isCall(insnNode) || MethodUtil.isCallVoid(insnNode)) {
                    result = true
                    break
                }
                if (insnNode is LabelNode) {
                    break
                }
            }
        } else {
            /**
             * 检查return到上一个标签节点之间是否有Method.call()/Method.callVoid()方法，如果有，则说明Method.call()在最后
             * return
             * L9
             *     LINENUMBER
             *     GETSTATIC
             *     L0
             *     ALOAD
             *     INVOKEVIRTUAL
             *     ASTORE
             * L3
             * FRAME
             *     ALOAD
             *     INVOKEVIRTUAL
             *     IFEQ
             *     ICONST_1
             *     GOTO
             * L7
             */
            var checkCallOrCallVoid = false
            // For other targets, the scan runs backward from the end. For example, with L5,
            // INVOKESTATIC call, CHECKCAST, ARETURN at the end, it meets ARETURN, then CHECKCAST,
            // then the call, and returns true before reaching L5.
            val insnListSize = insnList.size()
            for (index in insnListSize - 1 downTo 0) {
                val insnNode = insnList[index]
                if (OpcodeUtil.isReturn(insnNode.opcode)) {
                    checkCallOrCallVoid = true
                }
                // Labels are ignored until a return has been seen. After that, the first label
                // stops the scan, so only the block holding the final return is searched.
                if (checkCallOrCallVoid && insnNode is LabelNode) {
                    break
                }
                if (MethodUtil.isCall(insnNode) || MethodUtil.isCallVoid(insnNode)) {
                    result = true
                    break
                }
            }
        }
        return result
    }

    /**
     * Gives the inserted body's locals and the aspect's locals stored after the call fresh slots
     * above the highest slot stored before the call, and returns the combined local variable
     * table. It changes VarInsnNode operands in both instruction lists in place, and also the
     * index of the injected and after-call LocalVariableNode objects.
     */
    private fun resetLocalVariable(
        parameterCount: Int,
        sourceCode: InsnList,
        injectedCode: InsnList,
        sourceLocalVariableList: List<LocalVariableNode>,
        injectedLocalVariableList: List<LocalVariableNode>
    ): List<LocalVariableNode> {
        val result = mutableListOf<LocalVariableNode>()
        // this and the parameters keep their slots
        var maxIndex = parameterCount
        val sourceCodeIndexResetMap = mutableMapOf<Int, Int>()
        val injectCodeIndexResetMap = mutableMapOf<Int, Int>()
        /**
         * 寻找call或者callVoid所在的节点编号
         */
        var findCallContentBeforeIndex = 0
        // While no call has been seen, each store raises maxIndex. From the call onward, each
        // stored slot is recorded in sourceCodeIndexResetMap with a placeholder that is filled in
        // further down.
        sourceCode.forEachIndexed { index, abstractInsnNode ->
            if (findCallContentBeforeIndex == 0) {
                //获取call，callVoid之前的最大的索引编号，作为后续更新索引编号的基数
                if (OpcodeUtil.isStore(abstractInsnNode.opcode)) {
                    // maxIndex is the highest slot stored before the call, or the parameters'
                    // last, and is the base for renumbering.
                    maxIndex = maxOf(maxIndex, (abstractInsnNode as VarInsnNode).`var`)
                }
            }
            if (MethodUtil.isCall(abstractInsnNode) || MethodUtil.isCallVoid(abstractInsnNode)) {
                // The call's position also sets where the final rewriting loop starts.
                findCallContentBeforeIndex = index
            }

            if (findCallContentBeforeIndex > 0) {
                //获取call，callVoid之后赋值的索引编号，这个需要特殊处理
                if (OpcodeUtil.isStore(abstractInsnNode.opcode)) {
                    sourceCodeIndexResetMap[(abstractInsnNode as VarInsnNode).`var`] = 0
                }
            }
        }

        /**
         * 保留call，callVoid之前赋值的局部变量
         */
        result.addAll(
            sourceLocalVariableList
                .filter {
                    // Source locals at or below maxIndex keep their slots, and clones of them go
                    // into result. These are this, the parameters and the locals stored before the
                    // call.
                    it.index <= maxIndex
                }
                .map {
                    it.clone()
                }
        )
        /**
         * 将要插入代码中参数之外的局部变量重新编号到最大索引之后
         */
        injectedLocalVariableList
            .asSequence()
            .sortedBy {
                it.index
            }
            .filter {
                // Slots up to parameterCount keep their numbers, as this and parameters shared
                // with the aspect. Sorting gives the renumbered locals consecutive slots in their
                // original order.
                it.index > parameterCount
            }
            .forEach {
                // With parameterCount 2 and stores to slots 3 and 4 before the call, maxIndex is
                // 4. Injected locals 1, 2 and 3 then leave 1 and 2 alone and move 3 to slot 5.
                val sequenceIndex = ++maxIndex
                injectCodeIndexResetMap[it.index] = sequenceIndex
                it.index = sequenceIndex
                result.add(it.clone())
            }
        /**
         * 修改要插入的代码逻辑中的局部变量的Index
         */
        injectedCode.forEach {
            // Loads and stores in the injected body are rewritten through the map; slots not in
            // it, such as parameters, stay as they are.
            if (OpcodeUtil.isStore(it.opcode) || OpcodeUtil.isLoad(it.opcode)) {
                (it as VarInsnNode).`var` = injectCodeIndexResetMap[it.`var`] ?: it.`var`
            }
        }

        sourceLocalVariableList.forEach {
            // Each aspect local stored after the call gets the next slot above the injected
            // locals. Continuing the example, one stored into slot 5 after the call moves to 6.
            if (sourceCodeIndexResetMap.keys.any { key -> key == it.index }) {
                val sequenceIndex = ++maxIndex
                sourceCodeIndexResetMap[it.index] = sequenceIndex
                it.index = sequenceIndex
                result.add(it.clone())
            }
        }

        /**
         * 修改call、callVoid之后的代码中的局部变量索引
         */
        for (index in findCallContentBeforeIndex until sourceCode.size()) {
            // The loop starts at the call node, so only the call and the instructions after it are
            // rewritten; earlier instructions keep their slots.
            val abstractInsnNode = sourceCode[index]
            if (OpcodeUtil.isStore(abstractInsnNode.opcode) || OpcodeUtil.isLoad(abstractInsnNode.opcode)) {
                abstractInsnNode as VarInsnNode
                abstractInsnNode.`var` = sourceCodeIndexResetMap[abstractInsnNode.`var`] ?: abstractInsnNode.`var`
            }
        }

        return result
    }

    /**
     * Remembers the call/callVoid node so the splice step knows which aspect nodes to replace with
     * the target body.
     */
    private class InvokeMethodCallProcessData(val invokeMethodCallNode: AbstractInsnNode) {
        //pop和nop认为是一个赋值语句，我们判定范围的时候是这条赋值语句
        fun inHandleRange(node: AbstractInsnNode): Boolean {
            /**
             * 25: invokestatic  #31       // Method com/bellelor/simpleaop/sample/AopTest.testInvokeCallExpressionInIf:()V
             * 28: pop
             * 这里invokeMethodCallNode就是上述的invokestatic，后续我们以invokeMethodCallNode为核心进行判定
             *
             * 这里需要调用下个节点，因为可能存在 pop的情况，pop会导致下个节点为pop
             */
            return if (OpcodeUtil.isPop(invokeMethodCallNode.next.opcode)) {
                // A pop right after the call only discards its result, so it is treated as part of
                // the call and replaced together with it.
                node == invokeMethodCallNode || node == invokeMethodCallNode.next
            } else {
                node == invokeMethodCallNode
            }
        }
    }
}
