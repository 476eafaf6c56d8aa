/*
 * Replaces each invokeSuper/invokeSuperVoid call site in an inserted method body with a direct
 * INVOKESPECIAL of the same method on the superclass, passing this and the method's own
 * parameters. process lets the rest of the chain run, then scans the returned list to collect call
 * sites and to check that the variant used matches whether destMethodDesc returns void. It then
 * rejects static methods and copies the list, swapping each site for
 * generatorCreateSuperInstructions plus any boxing or POP. InvokeSuperProcessData marks which
 * nodes a site covers and whether its replacement was already written.
 */
package com.bellelor.simpleaop.transform.task.insert

import com.bellelor.simpleaop.exception.SimpleAopException
import com.bellelor.simpleaop.transform.data.InsertMethodTransformInfo
import com.bellelor.simpleaop.transform.task.ITransformTask
import com.bellelor.simpleaop.transform.task.data.Response
import com.bellelor.simpleaop.utils.BoxUtil
import com.bellelor.simpleaop.utils.MethodUtil
import com.bellelor.simpleaop.utils.OpcodeUtil
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.InsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * 用于将 Method.invokeSuper()/Method.invokeSuperVoid() 替换为对父类方法的调用
 */
class InvokeSuperTask : ITransformTask {

    override fun process(chain: ITransformTask.Chain): Response {
        val request = chain.request()
        val transformInfo = request.transformInfo
        // 只处理 InsertMethodTransformInfo 的情况
        if (transformInfo !is InsertMethodTransformInfo) {
            return chain.proceed(request)
        }
        val response = chain.proceed(request)
        val returnType = Type.getReturnType(transformInfo.destMethodDesc)
        // Only the descriptor V counts as void; this decides which of the two call variants is
        // allowed.
        val isVoidMethod = returnType.descriptor == "V"
        // 遍历所有的字节码指令，找到满足特定规则的指令数据
        val invokeSuperProcessDataList = ArrayList<InvokeSuperProcessData>()
        response.insnList.forEach {
            if (MethodUtil.isCallSuper(it)) {
                invokeSuperProcessDataList.add(InvokeSuperProcessData(it))
                if (isVoidMethod) {
                    throw SimpleAopException(
                        "请使用Method.invokeSuperVoid()",
                        transformInfo.sourceClassName,
                        transformInfo.sourceMethodName
                    )
                }
            } else if (MethodUtil.isCallSuperVoid(it)) {
                // Two instructions after the call is where a store would sit if one instruction
                // comes in between; a store there means the result is being assigned, which the
                // void variant forbids.
                if (OpcodeUtil.isStore(it.next.next.opcode)) {
                    throw SimpleAopException(
                        "不允许将Method.invokeSuperVoid()的返回值进行赋值",
                        transformInfo.sourceClassName,
                        transformInfo.sourceMethodName
                    )
                }
                invokeSuperProcessDataList.add(InvokeSuperProcessData(it))
                if (!isVoidMethod) {
                    throw SimpleAopException(
                        "请使用Method.invokeSuper()",
                        transformInfo.sourceClassName,
                        transformInfo.sourceMethodName
                    )
                }
            }
        }
        // 判断是否有需要注入的方法
        if (invokeSuperProcessDataList.isEmpty()) {
            return response
        }
        // 判断当前的方法是否是静态方法，暂时不支持静态方法的注入
        if (transformInfo.access and Opcodes.ACC_STATIC != 0) {
            throw SimpleAopException(
                "Method.invokeSuper()/Method.invokeSuperVoid()暂不支持在静态函数中调用",
                transformInfo.sourceClassName,
                transformInfo.sourceMethodName
            )
        }
        // 将 Method.invokeSuper 替换为调用父类方法的指令
        val newInsnList = InsnList()
        val methodReturnDesc = Type.getReturnType(transformInfo.destMethodDesc).descriptor
        response.insnList.forEach primary@{ node ->
            // 判断当前遍历的 node 是否在 Method.invokeSuper 所在的位置，是则替换为调用父类方法的指令
            with(invokeSuperProcessDataList.firstOrNull { it.inHandleRange(node) }) {
                if (this != null) {
                    // The call node is the first node of its range to be visited, so here node is
                    // that call and node.next is the instruction that followed it in the original
                    // list.
                    if (!this.handle) {
                        newInsnList.add(generatorCreateSuperInstructions(transformInfo, request.superClassName))
                        // 如果是基础类型需要重新拆装箱
                        if (BoxUtil.isBaseType(methodReturnDesc) && !OpcodeUtil.isPop(node.next.opcode)) {
                            // 基础类型通过包装类的 valueOf 进行装箱
                            val boxClassDesc = BoxUtil.getBoxClassDesc(methodReturnDesc)
                            // The result is boxed only when it is kept; when a POP follows the
                            // call, the raw value is dropped instead, so boxing it would serve no
                            // purpose.
                            newInsnList.add(
                                MethodInsnNode(
                                    Opcodes.INVOKESTATIC,
                                    boxClassDesc,
                                    "valueOf",
                                    BoxUtil.getBoxMethodDesc(boxClassDesc)
                                )
                            )
                        }
                        // The pop dropped with the call is put back for the super call's result.
                        if (OpcodeUtil.isPop(node.next.opcode)) {
                            // Example: for return type J or D the Type size is 2, so POP2 is
                            // emitted; a size-1 result gets POP.
                            newInsnList.add(InsnNode(if (Type.getType(methodReturnDesc).size == 2) Opcodes.POP2 else Opcodes.POP))
                        }
                        this.handle = true
                    }
                    return@primary
                }
            }
            // 其他字节码正常添加
            newInsnList.add(node)
        }
        response.insnList = newInsnList
        return response
    }

    /**
     * 生成 调用父类方法时候所需的字节码指令 如下：
     * ```
     * aload_0          // 对应的参数 this
     * iload_1          // 对应的第一个参数（按参数类型加载）
     * aload_2          // 对应的第二个参数
     * aload_3          // 对应的第三个参数
     * ...
     * invokespecial #superClassName methodName desc false
     * ```
     */
    private fun generatorCreateSuperInstructions(
        transformInfo: InsertMethodTransformInfo,
        superClassName: String
    ): InsnList {
        val instructions = InsnList()
        // Slot 0 holds this in an instance method, which the earlier static check ensures, and
        // INVOKESPECIAL needs it as the receiver.
        instructions.add(VarInsnNode(Opcodes.ALOAD, 0))
        // The arguments themselves come from parsing destMethodDesc, so parameterCount only
        // decides whether the loop runs.
        if (transformInfo.parameterCount > 0) {
            // Each parameter is loaded by its type from its own slot; long and double take two.
            // With (ILjava/lang/String;) this gives ALOAD 0, ILOAD 1, ALOAD 2, then the call.
            var slot = 1
            for (argumentType in Type.getArgumentTypes(transformInfo.destMethodDesc)) {
                instructions.add(VarInsnNode(argumentType.getOpcode(Opcodes.ILOAD), slot))
                slot += argumentType.size
            }
        }
        // INVOKESPECIAL on superClassName with the same name and descriptor calls the superclass
        // implementation without virtual dispatch back into this class's override.
        instructions.add(
            MethodInsnNode(
                Opcodes.INVOKESPECIAL,
                superClassName,
                transformInfo.destMethodName,
                transformInfo.destMethodDesc,
                false
            )
        )
        return instructions
    }

    /**
     * 用于存储 invokeSuper 或者 invokeSuperVoid 对应的 AbstractInsnNode
     * handle 用于标志当前是否已处理，避免同一处调用被重复替换
     */
    private class InvokeSuperProcessData(
        val invokeSuperNode: AbstractInsnNode,
        var handle: Boolean = false
    ) {
        fun inHandleRange(node: AbstractInsnNode): Boolean {
            // A POP or CHECKCAST right after the call is absorbed into the replacement, so it is
            // not copied on its own; a POP is put back, sized for the super call's result.
            return if (OpcodeUtil.isPop(invokeSuperNode.next.opcode) || invokeSuperNode.next.opcode == Opcodes.CHECKCAST) {
                // Example: the call, CHECKCAST, ASTORE 2 covers the call and the CHECKCAST, so
                // ASTORE 2 is copied after the replacement and stores its result.
                node == invokeSuperNode || node == invokeSuperNode.next
            } else {
                node == invokeSuperNode
            }
        }
    }
}
