/*
 * Rewrites calls that MethodUtil.isGetLocalVariable accepts in an inserted method body into a
 * direct load of a named local variable. After the rest of the chain runs, each call is checked
 * against the response's local variable table and recorded with its LocalVariableNode. The
 * instruction list is then copied, with each call's range replaced by a load of that slot, boxed
 * for primitive types. A missing or blank name, an unknown variable or a discarded result raises
 * SimpleAopException with the source class and method.
 */
package com.bellelor.simpleaop.transform.task.insert

import com.bellelor.simpleaop.exception.SimpleAopException
import com.bellelor.simpleaop.transform.data.InsertMethodTransformInfo
import com.bellelor.simpleaop.transform.task.ITransformTask
import com.bellelor.simpleaop.transform.task.data.Response
import com.bellelor.simpleaop.utils.BoxUtil
import com.bellelor.simpleaop.utils.MethodUtil
import com.bellelor.simpleaop.utils.OpcodeUtil
import org.objectweb.asm.Opcodes.CHECKCAST
import org.objectweb.asm.Opcodes.INVOKESTATIC
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.LocalVariableNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * 用于获取方法的局部变量
 */
class MethodGetLocalVariableTask : ITransformTask {

    /**
     * Uses the same range rule as the field task: the LDC before the call, the call and an
     * optional following CHECKCAST. handle makes sure the load is emitted once, at the first node
     * of the range, and the rest are dropped.
     */
    private data class GetLocalVarProcessorData(val getLocalVarNode: AbstractInsnNode,
                                                val localVariableNode: LocalVariableNode,
                                                var handle: Boolean = false) {
        fun inHandleRange(node: AbstractInsnNode): Boolean {
            return if (getLocalVarNode.next.opcode == CHECKCAST) {
                node == getLocalVarNode.previous
                        || node == getLocalVarNode
                        || node == getLocalVarNode.next
            } else {
                node == getLocalVarNode.previous
                        || node == getLocalVarNode
            }
        }
    }

    override fun process(chain: ITransformTask.Chain): Response {
        val request = chain.request()
        val transformInfo = request.transformInfo
        // proceed runs first, so both the instructions and result.localVariables reflect what
        // later tasks produced.
        val result = chain.proceed(request)
        if (transformInfo !is InsertMethodTransformInfo) {
            return result
        }
        val allGetLocalVarProcessorDataList = ArrayList<GetLocalVarProcessorData>()
        result.insnList.forEach {
            if (MethodUtil.isGetLocalVariable(it)) {
                checkCorrectnessOfReceivedLocalVariable(it, transformInfo, result.localVariables, allGetLocalVarProcessorDataList)
            }
        }
        if (allGetLocalVarProcessorDataList.isEmpty()) {
            return result
        }

        // There is no static-method check here, because the load uses the variable's own slot
        // rather than slot 0.
        val newInsnList = InsnList()
        result.insnList.forEach { insnNode ->
            val currentProcessData = allGetLocalVarProcessorDataList.firstOrNull { processData -> processData.inHandleRange(insnNode) }
            // For example, LDC "total", the call and a CHECKCAST for an int local in slot 3 become
            // a load from slot 3 with the opcode BoxUtil picks for its descriptor, followed by a
            // valueOf boxing call.
            if (currentProcessData != null) {
                if (!currentProcessData.handle) {
                    newInsnList.add(generatorGetLocalVariableInsnList(currentProcessData.localVariableNode))
                    currentProcessData.handle = true
                }
            } else {
                newInsnList.add(insnNode)
            }
        }
        result.insnList = newInsnList
        return result
    }

    private fun checkCorrectnessOfReceivedLocalVariable(node: AbstractInsnNode,
                                                        transformInfo: InsertMethodTransformInfo,
                                                        allLocalVariableNode: List<LocalVariableNode>,
                                                        getLocalVarProcessorDataList: ArrayList<GetLocalVarProcessorData>) {
        // The variable name must be a constant pushed by the instruction directly before the call;
        // otherwise the name is blank and the next check throws.
        val localVariableName = if (node.previous is LdcInsnNode) {
            (node.previous as LdcInsnNode).cst?.toString() ?: ""
        } else {
            ""
        }
        if (localVariableName.isBlank()) {
            throw SimpleAopException("获取的局部变量名不可为空", transformInfo.sourceClassName, transformInfo.sourceMethodName)
        }
        // Lookup is by name only. If the table holds the name more than once, for example in two
        // scopes, the first entry is used regardless of where the call sits.
        val localVariableNode = allLocalVariableNode.firstOrNull { it.name == localVariableName }
        if (localVariableNode == null) {
            throw SimpleAopException("获取的局部变量 $localVariableName 不存在，请仔细检查代码", transformInfo.sourceClassName, transformInfo.sourceMethodName)
        } else {
            // Discarding the result with a pop is rejected, since the call must be assigned to
            // something.
            if (OpcodeUtil.isPop(node.next.opcode)) {
                throw SimpleAopException("Method.getLocalVariable()必须进行赋值操作", transformInfo.sourceClassName, transformInfo.sourceMethodName)
            }
            getLocalVarProcessorDataList.add(GetLocalVarProcessorData(node, localVariableNode))
        }
    }


    private fun generatorGetLocalVariableInsnList(localVariableNode: LocalVariableNode): InsnList {
        val insnList = InsnList()
        // The load opcode depends on the descriptor, since the JVM uses different load
        // instructions for each primitive kind and for references.
        val opcode = BoxUtil.getOpcode(localVariableNode.desc)
        insnList.add(VarInsnNode(opcode, localVariableNode.index))
        val needBox = BoxUtil.isBaseType(localVariableNode.desc)
        if (needBox) {
            val boxClassDesc = BoxUtil.getBoxClassDesc(localVariableNode.desc)
            insnList.add(MethodInsnNode(INVOKESTATIC, boxClassDesc, "valueOf", BoxUtil.getBoxMethodDesc(boxClassDesc)))
        }
        return insnList
    }
}
