/*
 * Applies per-class insertion rules from SimpleAopContext while ASM streams a class through this
 * visitor. visit loads the class's rules: field rules seed a name-keyed field map, which
 * visitField then extends with declared fields. Method rules are cloned into a pending list.
 * visitMethod takes out the pending rules that match each method and buffers that method in
 * InsertMethodVisitor, which runs one InsertCall per rule before passing the method on. At
 * visitEnd, pending rules marked mayCreate produce new methods, which go back through visitMethod
 * so they receive their insertions too.
 */
package com.bellelor.simpleaop.transform

import com.bellelor.simpleaop.context.SimpleAopContext
import com.bellelor.simpleaop.model.FieldInfo
import com.bellelor.simpleaop.transform.data.InsertFieldTransformInfo
import com.bellelor.simpleaop.transform.data.InsertMethodTransformInfo
import com.bellelor.simpleaop.transform.data.TransformInfo
import com.bellelor.simpleaop.transform.task.InsertCall
import com.bellelor.simpleaop.utils.BOUtil
import com.bellelor.simpleaop.utils.LocalVariableUtil
import com.bellelor.simpleaop.utils.toInsnList
import com.ss.android.ugc.bytex.common.Constants
import com.ss.android.ugc.bytex.common.visitor.BaseClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Type
import org.objectweb.asm.commons.GeneratorAdapter
import org.objectweb.asm.tree.MethodNode

class HookMethodClassVisitor(
    val context: SimpleAopContext
) : BaseClassVisitor() {

    /**
     * Internal name from visit, or empty when null; used to look up rules and passed to each
     * InsertCall.
     */
    private var className = ""
    private var superClassName = ""
    /**
     * Stays false for methods declared in the class; visitEnd sets it before creating methods, so
     * those methods reach InsertMethodVisitor with needCreate true.
     */
    private var startCreateMethod = false

    /**
     * Pending method rules; visitMethod removes entries as methods match, and what is left at
     * visitEnd decides which methods get created.
     */
    private val methodTransformInfoList = mutableListOf<InsertMethodTransformInfo>()
    /**
     * Keyed by field name; the first FieldInfo stored for a name wins unless cover is passed.
     */
    private val allFields = mutableMapOf<String, FieldInfo>()


    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        super.visit(version, access, name, signature, superName, interfaces)
        className = name ?: ""
        superClassName = superName ?: ""
        // The filter predicate ignores the element, so a class in the global white list drops all
        // of its rules at once.
        context.getTransformInfosByClassName(className).asSequence()
            .filterNot { context.inGlobalWhiteList(className) }
            .forEach {
                if (it is InsertFieldTransformInfo) {
                    addFieldInfo(it.fieldInfo)
                } else if (it is InsertMethodTransformInfo) {
                    // A clone per class keeps cloned try-catch state from being shared between
                    // classes. Rules are checked per method, as they may name one.
                    methodTransformInfoList.add(it.clone())
                }
            }
    }


    override fun visitField(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        value: Any?
    ): FieldVisitor {
        // Rule fields were stored during visit, so a declared field with the same name does not
        // replace the rule's FieldInfo.
        addFieldInfo(FieldInfo(access, name, descriptor, signature, value))
        return super.visitField(access, name, descriptor, signature, value)
    }




    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        val methodVisitor =
            super.visitMethod(access, name, descriptor, signature, exceptions)
        // Abstract and native methods have no body to insert into.
        if (BOUtil.isAbstractMethod(access)) return methodVisitor
        if (BOUtil.isNativeMethod(access)) return methodVisitor

        if (methodTransformInfoList.isEmpty()) return methodVisitor

        // Matching infos are consumed here; those left over may need a method created in visitEnd
        val insertMethodInfos = arrayListOf<InsertMethodTransformInfo>()
        // A matching rule is removed even when needHandle rejects it, so that rule cannot later
        // cause a method to be created in visitEnd.
        methodTransformInfoList.removeIf {
            if (name == it.destMethodName
                && descriptor == it.destMethodDesc
                && BOUtil.isStaticMethod(access) == BOUtil.isStaticMethod(it.access)
            ) {
                if (context.needHandle(it, className, name, descriptor))
                    insertMethodInfos.add(it)
                true
            } else {
                false
            }
        }

        if (insertMethodInfos.isEmpty()) return methodVisitor

        return InsertMethodVisitor(
            methodVisitor,
            insertMethodInfos,
            startCreateMethod,
            access,
            name,
            descriptor,
            signature,
            exceptions
        )
    }


    override fun visitEnd() {
        // Create an empty method for every target that is missing in the class but may be created
        methodTransformInfoList.toList().asSequence()
            .filter { it.mayCreate && context.needHandle(it, className, it.destMethodName, it.destMethodDesc) }
            .groupBy { it.destMethodName + it.destMethodDesc }
            .forEach {
                val destMethodName = it.value[0].destMethodName
                // Must be set before visitMethod so the wrapper for the created method gets
                // needCreate true.
                startCreateMethod = true
                it.value[0].apply {
                    // This calls this class's own visitMethod, which matches and removes the
                    // group's rules and wraps the empty method so the insertions are applied to
                    // it.
                    visitMethod(
                        access,
                        destMethodName,
                        destMethodDesc,
                        signature,
                        exceptions?.toTypedArray()
                    ).apply {
                        val ga = GeneratorAdapter(
                            this,
                            access,
                            destMethodName,
                            destMethodDesc
                        )
                        // The generated body holds only the return for the descriptor's return
                        // type.
                        ga.returnValue()
                        ga.endMethod()
                    }
                }
            }

        super.visitEnd()
    }

    private fun addFieldInfo(fieldInfo: FieldInfo, cover: Boolean = false) {
        // For example, adding "count" twice without cover keeps the first one; a null name is
        // stored under the empty key.
        if (cover || !allFields.containsKey(fieldInfo.name))
            allFields[fieldInfo.name ?: ""] = fieldInfo
    }


    /**
     * Buffers the whole method as a tree so its instruction list can be rewritten once the full
     * body is known.
     */
    private inner class InsertMethodVisitor(
        private val methodVisitor: MethodVisitor?,
        private val insertMethodTransformInfo: List<InsertMethodTransformInfo>,
        private val needCreate: Boolean,
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ) : MethodNode(
        Constants.ASM_API, access, name, descriptor, signature,
        exceptions
    ) {
        override fun visitEnd() {
            super.visitEnd()
            // With no downstream visitor, nothing is emitted.
            if (methodVisitor == null) return
            var newInstructions = instructions

            val argumentCount = Type.getArgumentTypes(desc).size
            // A local variable table is built only when the method has this or arguments but
            // carries no table; a static method with no arguments keeps whatever it has.
            var newLocalVariables = if (
                (!BOUtil.isStaticMethod(access) || argumentCount > 0) && localVariables.isNullOrEmpty()
            ) {
                LocalVariableUtil.generatorLocalVariables(
                    className,
                    access,
                    desc,
                    newInstructions,
                )
            } else {
                localVariables
            }

            // Rules are chained: each InsertCall receives the instructions and locals the previous
            // one produced, and only the first rule sees needCreate.
            insertMethodTransformInfo.forEachIndexed { index, insertMethodInfo ->
                val insertCall = InsertCall(
                    context,
                    className,
                    superClassName,
                    allFields.values.toList(),
                    insertMethodInfo,
                    newInstructions,
                    newLocalVariables.toMutableList(),
                    index == 0 && needCreate
                )

                val response = insertCall.execute()
                newInstructions = response.insnList
                newLocalVariables = response.localVariables
                // Try-catch blocks cloned during insertion are added to the method, and then the
                // rule's clone state is cleared before the next use.
                tryCatchBlocks.addAll(insertMethodInfo.clonedTryCatchBlockNodes)
                insertMethodInfo.resetCloneMethodNode()
            }
            instructions = newInstructions.toInsnList()
            localVariables = newLocalVariables
            visitMaxs(-1, -1)
            // Replays the rewritten method into the visitor that super.visitMethod returned.
            accept(methodVisitor)
        }

    }
}
