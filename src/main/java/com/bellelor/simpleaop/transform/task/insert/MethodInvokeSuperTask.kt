/*
 * Rewrites the instruction list returned by the rest of the transform chain so that every call
 * site recognised by MethodUtil.isCallSuper or isCallSuperVoid becomes a direct INVOKESPECIAL of
 * the destination method on request.superClassName. The call passes this and the destination
 * method's own parameters. process lets the chain build its Response first, then scans it once to
 * record each call site and reject misuse. It then builds a fresh InsnList in which each recorded
 * call, plus a pop or CHECKCAST right after it, is swapped for the generated super call.
 * InvokeSuperProcessData records which instructions belong to each call site and whether its
 * replacement has already been written.
 */
package com.bellelor.simpleaop.transform.task.insert

import com.bellelor.simpleaop.exception.SimpleAopException
import com.bellelor.simpleaop.transform.data.InsertMethodTransformInfo
import com.bellelor.simpleaop.transform.task.ITransformTask
import com.bellelor.simpleaop.transform.task.data.Response
import com.bellelor.simpleaop.utils.BoxUtil
import com.bellelor.simpleaop.utils.MethodUtil
import com.bellelor.simpleaop.utils.OpcodeUtil

import org.objectweb.asm.Opcodes.ACC_STATIC
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.Opcodes.CHECKCAST
import org.objectweb.asm.Opcodes.ILOAD
import org.objectweb.asm.Opcodes.INVOKESPECIAL
import org.objectweb.asm.Opcodes.INVOKESTATIC
import org.objectweb.asm.Opcodes.POP
import org.objectweb.asm.Opcodes.POP2
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.InsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * 调用父类方法的任务
 */
class MethodInvokeSuperTask : ITransformTask {

    override fun process(chain: ITransformTask.Chain): Response {

        val request = chain.request()

        val methodInfo = request.transformInfo

        // Only insert transforms are rewritten; any other request is forwarded unchanged to the
        // rest of the chain.
        if (methodInfo !is InsertMethodTransformInfo) {
            return chain.proceed(request)
        }

        // The chain runs first, so the scan below works on the instructions the later tasks
        // return, not on the request.
        val response = chain.proceed(request)

        // A void destination allows only the isCallSuperVoid form; a non-void one allows only the
        // isCallSuper form, and either mismatch throws.
        val isVoidMethod = Type.getReturnType(methodInfo.destMethodDesc).descriptor == "V"

        val invokeSuperProcessDataList = mutableListOf<InvokeSuperProcessData>()

        // 统计一下调用父类的情况
        response.insnList.forEach {
            if (MethodUtil.isCallSuper(it)) {
                invokeSuperProcessDataList.add(InvokeSuperProcessData(it))
                if (isVoidMethod) {
                    throw SimpleAopException(
                        "请使用Method.invokeSuperVoid()",
                        methodInfo.sourceClassName,
                        methodInfo.sourceMethodName
                    )
                }
            } else if (MethodUtil.isCallSuperVoid(it)) {
                // The instruction two after a void-form call is checked for a store opcode, so
                // assigning that call's result to a local is rejected.
                val popInsnNode = it.next.next
                if (OpcodeUtil.isStore(popInsnNode.opcode)) {
                    throw SimpleAopException(
                        "不允许将Method.invokeSuperVoid()的返回值进行赋值",
                        methodInfo.sourceClassName,
                        methodInfo.sourceMethodName
                    )
                }
                invokeSuperProcessDataList.add(InvokeSuperProcessData(it))
                if (!isVoidMethod) {
                    throw SimpleAopException(
                        "请使用Method.invokeSuper()",
                        methodInfo.sourceClassName,
                        methodInfo.sourceMethodName
                    )
                }
            }
        }

        // With no call sites the response is returned as is, so the static check below only fails
        // methods that actually use these calls.
        if (invokeSuperProcessDataList.isEmpty()) {
            return response
        }

        // The generated code loads this from slot 0 and uses INVOKESPECIAL, and a static
        // destination has no receiver for either.
        if (methodInfo.access and ACC_STATIC != 0) {
            throw SimpleAopException(
                "Method.invokeSuper()/Method.invokeSuperVoid()暂不支持在静态函数中调用",
                methodInfo.sourceClassName,
                methodInfo.sourceMethodName
            )
        }

        // 生成一份新的指令
        val newInsnList = InsnList()

        val methodReturnDesc = Type.getReturnType(methodInfo.destMethodDesc).descriptor

        response.insnList.forEach {
            // A match means the instruction is a recorded call or the pop or CHECKCAST right after
            // it; such instructions are never copied.
            val findResult = invokeSuperProcessDataList.firstOrNull { data ->
                data.inHandleRange(it)
            }
            if (findResult != null) {
                // The first matched instruction of a call site writes the replacement; a second
                // one finds handle already true and is just dropped.
                if (!findResult.handle) {
                    newInsnList.add(generatorCreateSuperInstructions(methodInfo, request.superClassName))
                    // 看和原方法返回值是否兼容
                    if (!BoxUtil.isBaseType(methodReturnDesc)) {
                        // 不是基本类型不用操心处理
                    } else {
                        if (!OpcodeUtil.isPop(it.next.opcode)) {
                            val boxClassDesc = BoxUtil.getBoxClassDesc(methodReturnDesc)
                            // 基本类型还得重新box下才可以赋值过去
                            newInsnList.add(
                                MethodInsnNode(
                                    INVOKESTATIC,
                                    boxClassDesc,
                                    "valueOf",
                                    BoxUtil.getBoxMethodDesc(boxClassDesc)
                                )
                            )
                        }
                    }
                    // The pop dropped with the call is put back for the super call's result.
                    if (OpcodeUtil.isPop(it.next.opcode)) {
                        // A J or D return has size 2 and gets POP2; every other type gets POP.
                        newInsnList.add(InsnNode(if (Type.getType(methodReturnDesc).size == 2) POP2 else POP))
                    }
                    findResult.handle = true
                }
            } else {
                newInsnList.add(it)
            }
        }

        // The new list replaces the old one as a whole, with all instructions outside call sites
        // kept in their original order.
        response.insnList = newInsnList

        return response
    }

    /**
     * 生成创建替换超类的指令
     */
    private fun generatorCreateSuperInstructions(
            methodInfo: InsertMethodTransformInfo,
            superClassName: String
    ): InsnList {

        // Builds ALOAD 0, one typed load per parameter of destMethodDesc, then INVOKESPECIAL, so
        // the super method receives exactly the arguments the destination method was called with.
        val instructions = InsnList()
        // 0 代表的是当前对象
        instructions.add(VarInsnNode(ALOAD, 0))

        // class中下标 0 代表的this对象 所以参数需要从1开始
        var localIndex = 1
        for (argumentType in Type.getArgumentTypes(methodInfo.destMethodDesc)) {
            // Each parameter is loaded by its type; long and double take two slots.
            instructions.add(VarInsnNode(argumentType.getOpcode(ILOAD), localIndex))
            // For (IJLjava/lang/String;)V this emits ILOAD 1, LLOAD 2, ALOAD 4.
            localIndex += argumentType.size
        }

        // 直接调用super方法
        instructions.add(
            MethodInsnNode(
                INVOKESPECIAL,
                superClassName,
                methodInfo.destMethodName,
                methodInfo.destMethodDesc,
                false
            )
        )

        return instructions
    }

    /**
     * Holds one recorded call site; handle becomes true once its replacement is written, so a
     * two-instruction range is replaced only once.
     */
    private class InvokeSuperProcessData(val invokeSuperNode: AbstractInsnNode, var handle: Boolean = false) {

        fun inHandleRange(node: AbstractInsnNode): Boolean {
            // A following pop or CHECKCAST acted on the old call's result, so it is dropped along
            // with the call; a pop is put back, sized for the super call's result.
            if (OpcodeUtil.isPop(invokeSuperNode.next.opcode) || invokeSuperNode.next.opcode == CHECKCAST) {
                return node == invokeSuperNode || node == invokeSuperNode.next
            }

            // Otherwise only the call instruction is removed, and whatever follows it is copied as
            // usual.
            return node == invokeSuperNode
        }
    }
}
