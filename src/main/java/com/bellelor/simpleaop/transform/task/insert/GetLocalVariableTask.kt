/*
 * Rewrites an inserted method body after the rest of the chain has built it, turning each
 * getLocalVariable call site into a direct read of the named local variable. process first
 * validates every site against response.localVariables and records one GetLocalVarProcessorData
 * per site. Only then does it copy the instruction list, swapping each site's range of nodes for
 * the output of generatorGetLocalVariableInsnList. Each record's handle flag links the two passes,
 * so a site spanning several nodes is emitted only once.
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
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.LocalVariableNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * 用于将 Method.getLocalVariable() 替换为读取对应局部变量的指令
 */
class GetLocalVariableTask : ITransformTask {

    override fun process(chain: ITransformTask.Chain): Response {
        val request = chain.request()
        val transformInfo = request.transformInfo
        // The chain runs first, so the instruction list and local variables examined below are the
        // ones produced further down; requests of other kinds get that response back unchanged.
        val response = chain.proceed(request)
        if (transformInfo !is InsertMethodTransformInfo) {
            return response
        }
        val getLocalVarProcessorDataList = ArrayList<GetLocalVarProcessorData>()
        response.insnList.forEach {
            if (MethodUtil.isGetLocalVariable(it)) {
                // Every site is checked before anything is rewritten, so an invalid site throws
                // while response.insnList is still untouched.
                checkCorrectnessOfReceivedLocalVariable(
                    it,
                    transformInfo,
                    response.localVariables,
                    getLocalVarProcessorDataList
                )
            }
        }
        if (getLocalVarProcessorDataList.isEmpty()) {
            return response
        }
        val newInsnList = InsnList()
        response.insnList.forEach primary@{ node ->
            // 判断当前遍历的 node 是否在 Method.getLocalVariable 所在的位置，是则替换为读取局部变量的指令
            getLocalVarProcessorDataList.firstOrNull {
                it.inHandleRange(node)
            }?.let {
                // The LDC holding the name is the first node of a range to be visited, and it
                // emits the load; later nodes of the same range find the record already handled
                // and are simply dropped.
                if (!it.handle) {
                    newInsnList.add(generatorGetLocalVariableInsnList(it.localVariableNode))
                    it.handle = true
                }
                return@primary
            }
            // 其他字节码正常添加
            newInsnList.add(node)
        }
        response.insnList = newInsnList
        return response
    }

    /**
     * 校验 访问的局部变量名是否存在
     */
    private fun checkCorrectnessOfReceivedLocalVariable(
        node: AbstractInsnNode,
        transformInfo: InsertMethodTransformInfo,
        allLocalVariableNode: List<LocalVariableNode>,
        getLocalVarProcessorDataList: MutableList<GetLocalVarProcessorData>
    ) {
        // The name must come from a constant pushed right before the call; any other preceding
        // instruction gives an empty name and the exception below.
        val localVarName = (node.previous as? LdcInsnNode)?.cst?.toString() ?: ""
        if (localVarName.isBlank()) {
            throw SimpleAopException(
                "获取的局部变量名不可为空",
                transformInfo.sourceClassName,
                transformInfo.sourceMethodName
            )
        }
        // When several entries share the name, the first one in the list is taken.
        val localVariableNode = allLocalVariableNode.firstOrNull {
            it.name == localVarName
        } ?: throw SimpleAopException(
            "获取的局部变量 $localVarName 不存在，请仔细检查代码",
            transformInfo.sourceClassName,
            transformInfo.sourceMethodName
        )
        // An instruction after the call that OpcodeUtil.isPop accepts is rejected, because the
        // value read has to be used.
        if (OpcodeUtil.isPop(node.next.opcode)) {
            throw SimpleAopException(
                "Method.getLocalVariable()必须进行赋值操作",
                transformInfo.sourceClassName,
                transformInfo.sourceMethodName
            )
        }
        getLocalVarProcessorDataList.add(GetLocalVarProcessorData(node, localVariableNode))
    }

    /**
     * 生成读取局部变量的指令，基础类型的局部变量会再进行装箱
     */
    private fun generatorGetLocalVariableInsnList(localVariableNode: LocalVariableNode): InsnList {
        val insnList = InsnList()
        // 加载局部变量
        insnList.add(VarInsnNode(
            BoxUtil.getOpcode(localVariableNode.desc),
            localVariableNode.index
        ))
        // A base-type local is boxed through valueOf after the load, so an object is left on the
        // stack just as the replaced call left one; other locals get only the load.
        if (BoxUtil.isBaseType(localVariableNode.desc)) {
            // 基础类型通过包装类的 valueOf 进行装箱
            val boxClassDesc = BoxUtil.getBoxClassDesc(localVariableNode.desc)
            insnList.add(
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    boxClassDesc,
                    "valueOf",
                    BoxUtil.getBoxMethodDesc(boxClassDesc)
                )
            )
        }
        return insnList
    }

    /**
     * Records one validated call site and the local variable it reads; handle is set once its
     * replacement has been emitted.
     */
    private data class GetLocalVarProcessorData(
        val getLocalVarNode: AbstractInsnNode,
        val localVariableNode: LocalVariableNode,
        var handle: Boolean = false
    ) {
        /**
         * Example: LDC "count", the call, CHECKCAST, ASTORE covers the first three nodes, so only
         * the store survives after the new load; without a CHECKCAST only the LDC and the call are
         * covered.
         */
        fun inHandleRange(node: AbstractInsnNode): Boolean {
            // 有可能是array，或者是直接访问
            return if (getLocalVarNode.next.opcode == Opcodes.CHECKCAST) {
                node == getLocalVarNode.previous || node == getLocalVarNode || node == getLocalVarNode.next
            } else {
                node == getLocalVarNode.previous || node == getLocalVarNode
            }
        }
    }
}
