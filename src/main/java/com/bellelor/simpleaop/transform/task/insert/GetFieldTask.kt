/*
 * Rewrites calls that ThisUtil.isGetField accepts in an inserted method body into a direct read of
 * a field on the current object. process lets the rest of the chain run first. It then checks each
 * such call in the resulting instruction list and records the call node with its FieldInfo.
 * Finally it copies the list, swapping each call's instruction range for an ALOAD 0 and GETFIELD
 * sequence, boxed when the field is primitive. Any failed check raises SimpleAopException naming
 * the source class and method.
 */
package com.bellelor.simpleaop.transform.task.insert

import com.bellelor.simpleaop.exception.SimpleAopException
import com.bellelor.simpleaop.model.FieldInfo
import com.bellelor.simpleaop.transform.data.InsertMethodTransformInfo
import com.bellelor.simpleaop.transform.task.ITransformTask
import com.bellelor.simpleaop.transform.task.data.Response
import com.bellelor.simpleaop.utils.BoxUtil
import com.bellelor.simpleaop.utils.OpcodeUtil
import com.bellelor.simpleaop.utils.ThisUtil
import org.objectweb.asm.Opcodes.ACC_STATIC
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.Opcodes.CHECKCAST
import org.objectweb.asm.Opcodes.GETFIELD
import org.objectweb.asm.Opcodes.INVOKESTATIC
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * 用于获取当前类所属的成员变量
 */
class GetFieldTask : ITransformTask {

    /**
     * Tracks one checked call. Its range is the name LDC before it, the call itself and a directly
     * following CHECKCAST if there is one. handle flips once the replacement has been emitted, so
     * the remaining nodes of the range are dropped rather than emitted again.
     */
    private class InvokeGetFieldProcessData(val getFieldNode: AbstractInsnNode, val fieldInfo: FieldInfo, var handle: Boolean = false) {
        fun inHandleRange(node: AbstractInsnNode): Boolean {
            return if (getFieldNode.next.opcode == CHECKCAST) {
                node == getFieldNode.previous
                        || node == getFieldNode
                        || node == getFieldNode.next
            } else {
                node == getFieldNode.previous
                        || node == getFieldNode
            }
        }
    }

    override fun process(chain: ITransformTask.Chain): Response {
        val request = chain.request()
        val transformInfo = request.transformInfo
        // Downstream tasks run before this one, so the scan sees the instruction list they
        // produced.
        val result = chain.proceed(request)
        if (transformInfo !is InsertMethodTransformInfo) {
            return result
        }
        val allInvokeGetFieldProcessData = ArrayList<InvokeGetFieldProcessData>()
        val currentClassAllField = request.allFields
        result.insnList.forEach {
            if (ThisUtil.isGetField(it)) {
                checkCorrectnessOfReceivedField(it, currentClassAllField, transformInfo, allInvokeGetFieldProcessData)
            }
        }
        if (allInvokeGetFieldProcessData.isEmpty()) {
            return result
        }
        // The replacement loads slot 0 as the receiver, which is this only in an instance method,
        // so static methods are rejected. The check runs only after at least one call was found,
        // so static methods without such calls pass.
        if ((transformInfo.access and ACC_STATIC) != 0) {
            throw SimpleAopException("This.getField()暂不支持在静态函数中调用", transformInfo.sourceClassName, transformInfo.sourceMethodName)
        }

        val newInsnList = InsnList()
        result.insnList.forEach {
            // The first node of a range met in order is the LDC, so the field read is emitted in
            // its place. For example, LDC "count", the call and a CHECKCAST become ALOAD 0,
            // GETFIELD count, plus a valueOf call if count is primitive.
            val currentProcessData = allInvokeGetFieldProcessData.firstOrNull { processData -> processData.inHandleRange(it) }
            if (currentProcessData != null) {
                if (!currentProcessData.handle) {
                    val fieldInfo = currentProcessData.fieldInfo
                    newInsnList.add(generatorGetFieldInsnList(request.className, fieldInfo))
                    currentProcessData.handle = true
                }
            } else {
                newInsnList.add(it)
            }
        }
        result.insnList = newInsnList
        return result
    }

    private fun checkCorrectnessOfReceivedField(node: AbstractInsnNode,
                                                allFieldOfClass: List<FieldInfo>,
                                                transformInfo: InsertMethodTransformInfo,
                                                allReceivedFieldInfo: ArrayList<InvokeGetFieldProcessData>) {
        // The field name must be a constant pushed by the instruction just before the call; any
        // other shape gives no name and the blank check below throws.
        val fieldName = if (node.previous is LdcInsnNode) {
            (node.previous as LdcInsnNode).cst?.toString() ?: ""
        } else {
            ""
        }
        if (fieldName.isBlank()) {
            throw SimpleAopException("获取的成员变量名不可为空", transformInfo.sourceClassName, transformInfo.sourceMethodName)
        }
        // Matching is by name only; the first field in request.allFields with that name wins.
        val fieldInfo = allFieldOfClass.firstOrNull { fieldName == it.name }
        if (fieldInfo == null) {
            throw SimpleAopException("获取的成员变量 $fieldName 不存在，请仔细检查代码", transformInfo.sourceClassName, transformInfo.sourceMethodName)
        } else {
            // A result that is popped straight away is rejected, since the call must be assigned
            // to something.
            if (OpcodeUtil.isPop(node.next.opcode)) {
                throw SimpleAopException("This.getField()必须进行赋值操作", transformInfo.sourceClassName, transformInfo.sourceMethodName)
            }
            allReceivedFieldInfo.add(InvokeGetFieldProcessData(node, fieldInfo))
        }
    }

    private fun generatorGetFieldInsnList(className: String, fieldInfo: FieldInfo): InsnList {
        val insnList = InsnList()
        insnList.add(VarInsnNode(ALOAD, 0))
        insnList.add(FieldInsnNode(GETFIELD, className, fieldInfo.name, fieldInfo.desc))
        // Primitive fields are boxed through a static valueOf on the class BoxUtil maps the
        // descriptor to, so an object reference is left on the stack.
        val needBox = BoxUtil.isBaseType(fieldInfo.desc ?: "")
        if (needBox) {
            val boxClassDesc = BoxUtil.getBoxClassDesc(fieldInfo.desc ?: "")
            insnList.add(MethodInsnNode(INVOKESTATIC, boxClassDesc, "valueOf", BoxUtil.getBoxMethodDesc(boxClassDesc)))
        }
        return insnList
    }
}
