/*
 * Runs after the rest of the transform chain and post-processes an InsertMethodTransformInfo
 * result. It first checks how the response code (the host code) uses Method.call()/callVoid(),
 * originReturn() and getLocalVariable(), and throws SimpleAopException on any misuse. When one
 * call is present, it merges the host code with request.destInsnList (the injected code). The
 * injected code goes either after the label that opens the call's block, or in place of the call
 * itself. For newly created methods, the call's block is dropped instead. resetLocalVariable moves
 * one side's local slots past every slot the other side uses, then rebuilds the local variable
 * table. moveSlots edits the instruction node objects in place, and those same objects end up in
 * the merged list.
 */
package com.bellelor.simpleaop.transform.task.insert

import com.bellelor.simpleaop.exception.SimpleAopException
import com.bellelor.simpleaop.transform.data.InsertMethodTransformInfo
import com.bellelor.simpleaop.transform.task.ITransformTask
import com.bellelor.simpleaop.transform.task.data.Response
import com.bellelor.simpleaop.utils.BOUtil
import com.bellelor.simpleaop.utils.MethodUtil
import com.bellelor.simpleaop.utils.OpcodeUtil
import com.bellelor.simpleaop.utils.clone
import com.bellelor.simpleaop.utils.findLastLabelNodeBeforeReturn
import com.bellelor.simpleaop.utils.findLastLabelNodeIndexBeforeReturn
import com.bellelor.simpleaop.utils.returnInstructions
import com.bellelor.simpleaop.utils.toInsnList
import com.bellelor.simpleaop.utils.withoutReturnInstructions
import org.objectweb.asm.Opcodes.CHECKCAST
import org.objectweb.asm.Opcodes.DLOAD
import org.objectweb.asm.Opcodes.DSTORE
import org.objectweb.asm.Opcodes.LLOAD
import org.objectweb.asm.Opcodes.LSTORE
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.IincInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.LocalVariableNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * 校验 Method.call()、Method.callVoid()、Method.originReturn()、Method.getLocalVariable() 的用法，
 * 并将两段代码在 Method.call()/Method.callVoid() 处合并，同时重排局部变量
 */
class MethodOriginCallAndReturnTask : ITransformTask {

    /**
     * If no call is found, the response is returned as the chain produced it. Otherwise its
     * insnList is replaced by the merged list and, outside the newCreate path, its localVariables
     * by the rebuilt table.
     */
    override fun process(chain: ITransformTask.Chain): Response {
        val request = chain.request()
        val transformInfo = request.transformInfo
        // Other transform kinds are passed through without any checks.
        if (transformInfo !is InsertMethodTransformInfo) {
            return chain.proceed(request)
        }
        // 后续任务处理后的结果
        val response = chain.proceed(request)

        // 遍历所有方法指令
        var invokeMethodCallNodeData: InvokeMethodCallProcessData? = null
        // 检测是否为void
        val returnType = Type.getReturnType(transformInfo.destMethodDesc)
        // The return type of destMethodDesc decides which of call()/callVoid() is accepted and
        // whether originReturn() may be used at all.
        val isVoidMethod = returnType.descriptor == "V"

        // The two "before call" flags are set only while invokeMethodCallCount is still zero. So
        // when no call exists at all, any getLocalVariable() or originReturn() sets them.
        var invokeMethodCallCount = 0
        var invokeMethodOriginReturnCount = 0
        var invokeGetLocalVariableBeforeMethodCall = false
        var invokeOriginReturnBeforeMethodCall = false

        // Only the last call node seen is kept in invokeMethodCallNodeData. More than one call is
        // rejected below, so the merge steps always work on a single call node.
        response.insnList.forEach {
            if (MethodUtil.isCall(it)) {
                invokeMethodCallCount++
                invokeMethodCallNodeData = InvokeMethodCallProcessData(it)
                if (isVoidMethod) {
                    throw SimpleAopException(
                        "请使用Method.callVoid()",
                        transformInfo.sourceClassName,
                        transformInfo.sourceMethodName
                    )
                }
            } else if (MethodUtil.isCallVoid(it)) {
                invokeMethodCallCount++
                invokeMethodCallNodeData = InvokeMethodCallProcessData(it)
                if (!isVoidMethod) {
                    throw SimpleAopException(
                        "请使用Method.call()",
                        transformInfo.sourceClassName,
                        transformInfo.sourceMethodName
                    )
                }
            } else if (MethodUtil.isGetLocalVariable(it) && invokeMethodCallCount == 0) {
                invokeGetLocalVariableBeforeMethodCall = true
            } else if (MethodUtil.isOriginReturn(it)) {
                invokeMethodOriginReturnCount ++
                if (isVoidMethod) {
                    throw SimpleAopException(
                        "返回值为void的函数中不可使用Method.originReturn()",
                        transformInfo.sourceClassName,
                        transformInfo.sourceMethodName
                    )
                }
                if (invokeMethodCallCount == 0) {
                    invokeOriginReturnBeforeMethodCall = true
                }
            }
        }
        // 检测 Method.call() 是否在最后一行
        val methodCallIsEndOfMethod = methodCallIsEndOfMethod(response.insnList, isVoidMethod)
        when (invokeMethodCallCount) {
            // With no call there is nothing to merge. Once neither flag is set, the code is
            // returned unchanged and the originReturn check further down is not reached.
            0 -> {
                if (invokeOriginReturnBeforeMethodCall) {
                    throw SimpleAopException(
                        "函数中未调用Method.call()/Method.callVoid()，不允许使用Method.originReturn()",
                        transformInfo.sourceClassName,
                        transformInfo.sourceMethodName
                    )
                }
                if (invokeGetLocalVariableBeforeMethodCall) {
                    throw SimpleAopException(
                        "函数中未调用Method.call()/Method.callVoid()，不允许使用Method.getLocalVariable()",
                        transformInfo.sourceClassName,
                        transformInfo.sourceMethodName
                    )
                }
                return response
            }
            else -> {
                if (invokeOriginReturnBeforeMethodCall) {
                    throw SimpleAopException(
                        "Method.originReturn()不允许在Method.call()/Method.callVoid()之前调用",
                        transformInfo.sourceClassName,
                        transformInfo.sourceMethodName
                    )
                }
                if (invokeGetLocalVariableBeforeMethodCall) {
                    throw SimpleAopException(
                        "Method.getLocalVariable()不允许在Method.call()/Method.callVoid()之前调用",
                        transformInfo.sourceClassName,
                        transformInfo.sourceMethodName
                    )
                }
                if (invokeMethodCallCount > 1) {
                    throw SimpleAopException(
                        "Method.call()或者Method.callVoid()不可多次调用",
                        transformInfo.sourceClassName,
                        transformInfo.sourceMethodName
                    )
                }
                if (isVoidMethod) {
                    // void函数中，Method.callVoid()的返回值不允许赋值
                    if (!methodCallIsEndOfMethod) {
                        // In a void method, a callVoid() that does not end the method is checked
                        // two nodes past the call. A store opcode there means its result is being
                        // assigned.
                        val next = invokeMethodCallNodeData!!.invokeMethodCallNode.next.next
                        if (OpcodeUtil.isStore(next.opcode)) {
                            throw SimpleAopException(
                                "不允许将Method.callVoid()的返回值进行赋值",
                                transformInfo.sourceClassName,
                                transformInfo.sourceMethodName
                            )
                        }
                    }
                } else {
                    // 非void函数中，Method.call()的返回值不允许赋值
                    if (!methodCallIsEndOfMethod) {
                        // In a non-void method, a CHECKCAST right after call() is treated as
                        // assigning its result. When the call ends the method the check is
                        // skipped, because there the value feeds the return.
                        val next = invokeMethodCallNodeData!!.invokeMethodCallNode.next
                        if (next.opcode == CHECKCAST) {
                            throw SimpleAopException(
                                "不允许将Method.call()的返回值进行赋值",
                                transformInfo.sourceClassName,
                                transformInfo.sourceMethodName
                            )
                        }
                    }
                }
            }
        }

        // Method.originReturn()
        val methodOriginReturnIsEndOfMethod = methodOriginReturnIsEndOfMethod(response.insnList)
        // originReturn() may appear at most once. When present, it must lie in the block holding
        // the last return, as methodOriginReturnIsEndOfMethod checks.
        when (invokeMethodOriginReturnCount) {
            0 -> {
                // ignore
            }
            1 -> {
                // Method.originReturn()必须写在return之前
                if (!methodOriginReturnIsEndOfMethod) {
                    throw SimpleAopException(
                        "\\nMethod.originReturn()只允许写在函数末尾\n" +
                                "正确使用方法如下：\n" +
                                "public int test() {\n" +
                                "    ......\n" +
                                "    return Method.originReturn()\n" +
                                "}",
                        transformInfo.sourceClassName,
                        transformInfo.sourceMethodName
                    )
                }
            }
            else -> {
                throw SimpleAopException(
                    "Method.originReturn()不可多次调用",
                    transformInfo.sourceClassName,
                    transformInfo.sourceMethodName
                )
            }
        }

        // Every merge branch below fills this list, and it replaces response.insnList at the end.
        val newInsnList= mutableListOf<AbstractInsnNode>()
        // 检测 如果新创建的函数中有 Method.originReturn()，报错
        if (request.newCreate && invokeMethodOriginReturnCount > 0) {
            throw SimpleAopException(
                "新创建的函数中不支持调用Method.originReturn()，" + request.className + '#',
                transformInfo.sourceClassName,
                transformInfo.sourceMethodName
            )
        } else if (request.newCreate) {
            // Ends as the last label seen before the call, which is the label opening the call's
            // block.
            var methodCallLabelNode: LabelNode? = null
            // 复制source的InsList
            val clonedResultInsnList = response.insnList.clone()
            for (node in clonedResultInsnList) {
                if (node is LabelNode) {
                    methodCallLabelNode = node
                }
                if (MethodUtil.isCall(node) || MethodUtil.isCallVoid(node)) {
                    break
                }
            }
            var lastLabelNode: LabelNode? = null
            // Copies every node except those from methodCallLabelNode up to the next label, so the
            // call's whole block is dropped. For example, with labels L0, L1, L2 and the call
            // after L1, L1 and its block go, while the L0 and L2 blocks stay. If no label precedes
            // the call, both values are null, and the nodes before the first label are the ones
            // dropped.
            for (node in clonedResultInsnList) {
                if (node is LabelNode) {
                    lastLabelNode = node
                }
                if (lastLabelNode != methodCallLabelNode) {
                    newInsnList.add(node)
                }
            }
        } else {
            // 重写定义新的local variable
            val newLocalVariables: List<LocalVariableNode> = resetLocalVariable(
                lastParameterSlot(transformInfo),
                response.insnList.toList(),
                request.destInsnList.toList(),
                response.localVariables,
                request.destLocalVariables,
                methodCallIsEndOfMethod,
                invokeMethodOriginReturnCount > 0)

            // 检测 Method.call() 是否在最后一行
            if (methodCallIsEndOfMethod) {
                // 将原函数中调用 Method.call()/Method.callVoid() 之前内容作为基础部分，
                // 注入代码全部放在该部分之后
                val injectedCode = request.destInsnList
                // 注入代码的函数返回LabelNode
                // 为变换后函数的return指令所在的LabelNode
                val newLabelNodeOfReturn = injectedCode.findLastLabelNodeBeforeReturn()
                // Collects host jumps that target the host return label. That label lies after the
                // splice point and is not copied, so these jumps are later pointed at the injected
                // return label. A jump whose label is also the splice label is not collected.
                val allJumpToReturnNode = mutableListOf<AbstractInsnNode>()
                // 宿主方法return指令所在的LabelNode
                val resultMethodLabelNodeBeforeReturn = response.insnList.findLastLabelNodeBeforeReturn()
                // Method.call()/Method.callVoid() 之前内容
                var lastLabelNodeBeforeMethodCall: LabelNode = LabelNode()
                // Finds the label opening the block that contains the call. Host code is copied up
                // to and including this label.
                for (node in response.insnList) {
                    if (node is LabelNode) {
                        lastLabelNodeBeforeMethodCall = node
                    }
                    if (MethodUtil.isCall(node) || MethodUtil.isCallVoid(node)) {
                        break
                    }
                }
                // Copies host instructions up to the label that starts the block holding the call,
                // keeps that label (jumps to it run the injected body), then appends the whole
                // injected body, including its return.
                for (node in response.insnList) {
                    if (node == lastLabelNodeBeforeMethodCall) {
                        newInsnList.add(node)
                        newInsnList.addAll(injectedCode)
                        break
                    } else {
                        newInsnList.add(node)
                        if (node is JumpInsnNode && node.label == resultMethodLabelNodeBeforeReturn &&
                            node.label != lastLabelNodeBeforeMethodCall) {
                            allJumpToReturnNode.add(node)
                        }
                    }
                }
                // 重新设置JumpInsnNode指向的label
                for (node in newInsnList) {
                    // Points the collected jumps at the injected code's return label, so they
                    // still reach a return in the merged method.
                    if (node is JumpInsnNode) {
                        if (allJumpToReturnNode.contains(node)) {
                            node.label = newLabelNodeOfReturn
                        }
                    }
                }
            } else {
                // 去掉注入函数的return指令，将注入函数调用方法放在Method.call()处
                // The injected body keeps its return label right after it, so its jumps, switch
                // targets and local ranges that end there go on to the host code after the call.
                val destMethodLabelNodeBeforeReturn = request.destInsnList.findLastLabelNodeBeforeReturn()
                // 宿主函数return指令所在的LabelNode
                val resultMethodLabelNodeBeforeReturn = response.insnList.findLastLabelNodeBeforeReturn()
                // Splits the injected code into its body without returns and its return sequence.
                // The return sequence is used only when originReturn() is present.
                val injectedCode = request.destInsnList.withoutReturnInstructions()
                val destReturnCode = request.destInsnList.returnInstructions()
                for (node in response.insnList) {
                    // Nodes matched by inHandleRange are not copied: the call, plus a POP right
                    // after it. In their place go the injected body and then its return label, so
                    // host code after the call continues from there.
                    if (invokeMethodCallNodeData!!.inHandleRange(node)) {
                        newInsnList.addAll(injectedCode)
                        destMethodLabelNodeBeforeReturn?.let { newInsnList.add(it) }
                    } else if (node == resultMethodLabelNodeBeforeReturn && invokeMethodOriginReturnCount > 0) {
                        // the host return label stays, for locals and try-catch ranges that end
                        // there; the injected return label is already in place
                        newInsnList.add(node)
                        // With originReturn(), copying stops at the host return label. The
                        // injected return sequence, minus its first node, becomes the end of the
                        // method, so the host's own return is dropped.
                        newInsnList.addAll(destReturnCode.drop(1))
                        break
                    } else newInsnList.add(node)
                }
            }

            // 将新的局部变量列表放到response中
            response.localVariables = newLocalVariables
        }

        // 将list转成InsnList
        response.insnList = newInsnList.toInsnList()

        return response
    }

    // 检测 Method.call() 是否在最后一行
    private fun methodCallIsEndOfMethod(insnList: InsnList, isVoidMethod: Boolean): Boolean {
        // Returns true when the call lies in the block next to the return. For void methods, that
        // is the block just before the last label before the return: the scan runs back from that
        // label to the previous label. For example, "L3, callVoid, L4, RETURN" gives true. For
        // other methods, it is the block holding the last return. The scan runs from the end and
        // stops at the first label reached after a return has been seen. For example, "L5, call,
        // CHECKCAST, ARETURN" gives true, while a label between call and CHECKCAST gives false.
        var isEndOfMethod = false
        // 如果是void函数
        if (isVoidMethod) {
            // 找到return之前的LabelNode
            val lastLabelIndexBeforeReturn = insnList.findLastLabelNodeIndexBeforeReturn()
            // 遍历lastLabelIndex之前的指令，直到遇到Label或Method.call()/Method.callVoid()
            for (i in lastLabelIndexBeforeReturn - 1 downTo 0) {
                val node = insnList[i]
                if (MethodUtil.isCall(node) || MethodUtil.isCallVoid(node)) {
                    isEndOfMethod = true
                    break
                } else if (node is LabelNode) {
                    break
                }
            }
        } else {
            // Set once a return is met during the backward scan. Labels after the last return do
            // not stop the scan, because this is still false there.
            var findReturnNode = false
            for (i in insnList.size() - 1 downTo 0) {
                val node = insnList[i]
                if (OpcodeUtil.isReturn(node.opcode)) {
                    findReturnNode = true
                }
                if (findReturnNode && node is LabelNode) {
                    break
                }
                if (MethodUtil.isCall(node) || MethodUtil.isCallVoid(node)) {
                    isEndOfMethod = true
                    break
                }
            }
        }
        return isEndOfMethod
    }

    // 检测 Method.originReturn() 是否在最后
    private fun methodOriginReturnIsEndOfMethod(insnList: InsnList): Boolean {
        // Uses the same backward scan as the non-void case above, but looks for originReturn()
        // instead of a call.
        var isEndOfMethod = false
        var findReturnNode = false
        for (i in insnList.size() - 1 downTo 0) {
            val node = insnList[i]
            if (OpcodeUtil.isReturn(node.opcode)) {
                findReturnNode = true
            }
            if (findReturnNode && node is LabelNode) {
                break
            }
            if (MethodUtil.isOriginReturn(node)) {
                isEndOfMethod = true
                break
            }
        }
        return isEndOfMethod
    }

    /**
     * Returns the merged local variable table and also moves slots in the instruction nodes of one
     * side. The call's position decides the side: if the call ends the method, the injected code
     * is moved; otherwise the host code is moved.
     */
    private fun resetLocalVariable(
        lastParameterSlot: Int,
        sourceCode: List<AbstractInsnNode>,
        injectedCode: List<AbstractInsnNode>,
        sourceLocalVariableList: List<LocalVariableNode>,
        injectedLocalVariableList: List<LocalVariableNode>,
        methodCallIsEndOfMethod: Boolean,
        hasInvokeMethodOriginReturn: Boolean
    ): List<LocalVariableNode> {
        // 重置被注入方法中所有的局部变量索引值
        val newLocalVariableNodes = mutableListOf<LocalVariableNode>()
        // sourceCode Local Variable 索引重新赋值Mapping
        val sourceCodeIndexResetMap = mutableMapOf<Int, Int>()
        // injectCode Local Variable 索引重新赋值Mapping
        val injectCodeIndexResetMap = mutableMapOf<Int, Int>()
        // 宿主函数和注入函数的最后一个LabelNode
        val sourceCodeLastLabelNode = sourceCode.last { node -> node is LabelNode } as LabelNode
        // last() with a predicate throws if either code has no LabelNode.
        val injectCodeLastLabelNode = injectedCode.last { node -> node is LabelNode } as LabelNode
        // 最后一个LabelNode
        val newLastLabelNode = if (methodCallIsEndOfMethod) {
            injectCodeLastLabelNode
        } else if (hasInvokeMethodOriginReturn){
            // 方法结尾调用Method.originReturn()
            injectCodeLastLabelNode
        } else {
            sourceCodeLastLabelNode
        }
        if (methodCallIsEndOfMethod) {
            // 以宿主函数所有局部变量占用的最大slot为偏移重置被注入函数local variable的index
            val maxIndexOfLocalVariable = usedSlotEnd(sourceCode, sourceLocalVariableList)
            injectedLocalVariableList.filter { it.index > lastParameterSlot }
                .forEach {
                    // The offset is the other side's usedSlotEnd. For example, with
                    // lastParameterSlot 1 and the host ending at 5, injected slot 2 becomes 7 and
                    // a long at slot 3 becomes 8, all past slots 0 to 4.
                    injectCodeIndexResetMap[it.index] = it.index + maxIndexOfLocalVariable
                }
            moveSlots(injectedCode, lastParameterSlot, maxIndexOfLocalVariable)
        } else {
            // 以被注入函数所有局部变量占用的最大slot为偏移重置宿主函数local variable的index
            val maxIndexOfLocalVariable = usedSlotEnd(injectedCode, injectedLocalVariableList)
            // Same shift, applied to the host side, using the injected code's slot end as the
            // offset.
            sourceLocalVariableList.filter { it.index > lastParameterSlot }
                .forEach {
                    sourceCodeIndexResetMap[it.index] = it.index + maxIndexOfLocalVariable
                }
            moveSlots(sourceCode, lastParameterSlot, maxIndexOfLocalVariable)
        }

        // Injected entries are all kept, parameter entries included. Host entries at or below
        // lastParameterSlot are left out, so only one set of parameter entries remains. For the
        // side that was not moved the map is empty, so its lookups give null.
        injectedLocalVariableList.forEach {
            newLocalVariableNodes.add(it.clone(index = injectCodeIndexResetMap[it.index]))
        }
        sourceLocalVariableList.filter {
            it.index > lastParameterSlot
        }.forEach {
            newLocalVariableNodes.add(it.clone(index = sourceCodeIndexResetMap[it.index]))
        }

        // 重写所有局部变量的end指令
        newLocalVariableNodes.forEach {
            // Entries that ran to either side's last label are stretched to the label chosen as
            // the merged end.
            if (it.end == sourceCodeLastLabelNode || it.end == injectCodeLastLabelNode) {
                it.end = newLastLabelNode
            }
        }


        return newLocalVariableNodes
    }

    // this与参数占用的最后一个slot：static函数没有this，long/double占两个slot
    private fun lastParameterSlot(transformInfo: InsertMethodTransformInfo): Int =
        (Type.getArgumentsAndReturnSizes(transformInfo.destMethodDesc) shr 2) - 1 -
                (if (BOUtil.isStaticMethod(transformInfo.access)) 1 else 0)

    // 一侧代码与局部变量表占用的slot上界（long/double 占两个slot）
    private fun usedSlotEnd(code: List<AbstractInsnNode>, localVariables: List<LocalVariableNode>): Int {
        // Adds two slots for long and double entries. For example, a long at index 3 gives 5.
        val tableEnd = localVariables.maxOfOrNull { it.index + Type.getType(it.desc).size } ?: 0
        // Also counts slots used only by load/store instructions and absent from the table. For
        // example, ISTORE 6 gives 7, and the larger of the two ends is returned.
        val codeEnd = code.filterIsInstance<VarInsnNode>().maxOfOrNull {
            it.`var` + if (it.opcode in listOf(LLOAD, DLOAD, LSTORE, DSTORE)) 2 else 1
        } ?: 0
        return maxOf(tableEnd, codeEnd)
    }

    // 将代码中参数之后的局部变量slot整体后移
    private fun moveSlots(code: List<AbstractInsnNode>, lastParameterSlot: Int, offset: Int) {
        // Changes the node objects themselves, and these are the same objects that the InsnLists
        // and the merged list hold.
        code.forEach {
            if (it is VarInsnNode && it.`var` > lastParameterSlot) it.`var` += offset
            if (it is IincInsnNode && it.`var` > lastParameterSlot) it.`var` += offset
        }
    }

    // 用于标识在宿主函数调用 Method.call() 位置
    private class InvokeMethodCallProcessData(val invokeMethodCallNode: AbstractInsnNode) {

        // 判断指令是否为 Method.call()/Method.callVoid() 调用指令，
        // 或紧随其后的 POP 指令
        fun inHandleRange(node: AbstractInsnNode): Boolean {
            // Called for every host node while copying. It decides which nodes the injected code
            // replaces.
            val next = invokeMethodCallNode.next
            // A POP after the call discards the call's unused result, so it is removed along with
            // the call.
            return if (OpcodeUtil.isPop(next.opcode)) {
                node == invokeMethodCallNode || node == invokeMethodCallNode.next
            } else {
                node == invokeMethodCallNode
            }
        }
    }
}
