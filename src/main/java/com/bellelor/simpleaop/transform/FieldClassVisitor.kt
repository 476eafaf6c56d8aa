/*
 * Adds fields described by InsertFieldTransformInfo entries to a class and sets their values in
 * every constructor. visit selects the entries for the class and must run first, because the other
 * methods read the two lists it fills. visitField drops entries whose field already exists, and
 * visitEnd declares the fields that remain. Each constructor is buffered as a MethodNode so that
 * its instructions can be edited before it is passed on.
 */
package com.bellelor.simpleaop.transform

import com.bellelor.simpleaop.context.SimpleAopContext
import com.bellelor.simpleaop.transform.data.InsertFieldTransformInfo
import com.bellelor.simpleaop.utils.clone
import com.bellelor.simpleaop.utils.findLastLabelNodeBeforeReturn
import com.ss.android.ugc.bytex.common.Constants
import com.ss.android.ugc.bytex.common.visitor.BaseClassVisitor

import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.MethodNode

/**
 * 字段类访问器，用于在目标类中插入字段并初始化字段值
 * Field class visitor, used to insert fields into target classes and initialize field values
 * 
 * 作用：处理InsertFieldTransformInfo，在目标类中插入指定的字段，并在构造函数中初始化这些字段
 * Purpose: Process InsertFieldTransformInfo entries, insert specified fields into target classes, and initialize these fields in constructors
 * 
 * @param context SimpleAop上下文 | SimpleAop context
 */
class FieldClassVisitor(private val context: SimpleAopContext): BaseClassVisitor() {

    private var className = ""

    private var transformInfoList: List<InsertFieldTransformInfo> = listOf()

    private val needCreateFieldTransformInfoList: MutableList<InsertFieldTransformInfo> = mutableListOf()

    override fun visit(version: Int, access: Int, name: String?, signature: String?, superName: String?, interfaces: Array<out String>?) {
        super.visit(version, access, name, signature, superName, interfaces)
        className = name ?: ""
        // If the class is in the global white list this list ends up empty, and every override
        // below then passes its call through unchanged.
        transformInfoList = context.getTransformInfosByClassName(name ?: "")
                .asSequence()
                .filterIsInstance<InsertFieldTransformInfo>()
                .filter { !context.inGlobalWhiteList(className) && it.needHandle(className) }
                .toList()
        needCreateFieldTransformInfoList.addAll(transformInfoList)
    }

    override fun visitField(access: Int, name: String?, descriptor: String?, signature: String?, value: Any?): FieldVisitor {
        val fieldVisitor = super.visitField(access, name, descriptor, signature, value)
        if (transformInfoList.isEmpty()) return fieldVisitor
        with(needCreateFieldTransformInfoList) {
            // An existing field with the same name and descriptor is not declared again, but
            // transformInfoList keeps the entry, so constructors still initialize that field.
            removeIf { it.name == name && it.desc == descriptor }
        }
        return fieldVisitor
    }

    override fun visitMethod(access: Int, name: String?, descriptor: String?, signature: String?, exceptions: Array<out String>?): MethodVisitor {
        val methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        if (transformInfoList.isEmpty()) return methodVisitor
        // Only constructors are buffered, so only they receive the field initialization.
        if ("<init>" == name) {
            return FieldMethodVisitor(methodVisitor, access, name, descriptor, signature, exceptions)
        }
        return methodVisitor
    }

    override fun visitEnd() {
        // visitField removes entries from this list as it declares them, so the loop runs over a
        // copy to avoid changing the list while iterating it.
        needCreateFieldTransformInfoList.toList().forEach {
            visitField(it.access, it.name, it.desc, it.signature, it.value)
        }
        super.visitEnd()
    }

    private inner class FieldMethodVisitor(
            private val methodVisitor: MethodVisitor,
            access: Int,
            name: String?,
            descriptor: String?,
            signature: String?,
            exceptions: Array<out String>?) : MethodNode(Constants.ASM_API, access, name, descriptor, signature, exceptions) {

        override fun visitEnd() {
            super.visitEnd()
            // Each entry's instructions go before this same label, so they end up in list order.
            val lastLabelNodeBeforeReturn = instructions.findLastLabelNodeBeforeReturn()
            transformInfoList.filter { it.initFieldInstructions.isNotEmpty() }.forEach { t ->
                // Each constructor gets its own copy, with new labels.
                instructions.insertBefore(lastLabelNodeBeforeReturn, t.initFieldInstructions.clone())
                // Each field's init instructions must leave the object reference and the value on
                // the stack for this PUTFIELD, which stores to the field added to this class.
                instructions.insertBefore(lastLabelNodeBeforeReturn, FieldInsnNode(Opcodes.PUTFIELD, className, t.name, t.desc))
            }
            // Overwrites the maxima recorded from the original code, which may not cover the
            // inserted instructions.
            visitMaxs(-1, -1)
            // Replays the edited constructor into the next visitor; without this call the
            // constructor would be missing from the output.
            accept(methodVisitor)
        }
    }
}
