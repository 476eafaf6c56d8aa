/*
 * Holds a hook method to be inserted into destination methods. Access, name, signature, exceptions
 * and descriptor are read from the original node, while instructions, local variables and
 * try-catch blocks come from a separate clone. resetCloneMethodNode swaps in a fresh copy before
 * another insertion. parameterCount is computed once, from the descriptor, at construction.
 */
package com.bellelor.simpleaop.transform.data

import com.bellelor.simpleaop.utils.clone
import org.objectweb.asm.Type
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.LocalVariableNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.TryCatchBlockNode

class InsertMethodTransformInfo(
    classes: List<String>,
    sourceClassName: String,
    destMethodName: String,
    private val methodNode: MethodNode,
    val mayCreate: Boolean
) : TransformInfo(classes, sourceClassName, destMethodName) {
    /**
     * Kept apart from methodNode so the cloned getters below never hand out the original's nodes.
     */
    private var clonedMethodNode = methodNode.clone()

    val access: Int get() = methodNode.access
    val sourceMethodName: String get() = methodNode.name
    val signature: String? get() = methodNode.signature
    val exceptions: List<String>? get() = methodNode.exceptions
    val destMethodDesc: String get() = methodNode.desc ?: ""

    var parameterCount: Int = 0
        private set

    val clonedSourceLocalVariables: List<LocalVariableNode> get() = clonedMethodNode.localVariables ?: listOf()
    val clonedSourceInsnList: InsnList get() = clonedMethodNode.instructions ?: InsnList()
    val clonedTryCatchBlockNodes: List<TryCatchBlockNode> get() = clonedMethodNode.tryCatchBlocks

    private fun calculateParameterCount() {
        // Counts argument types in the descriptor; for example, "(ILjava/lang/String;)V" gives 2.
        parameterCount = Type.getArgumentTypes(destMethodDesc).size
    }

    fun resetCloneMethodNode() {
        clonedMethodNode = methodNode.clone()
    }

    init {
        calculateParameterCount()
    }

    /**
     * The new instance keeps this one's rule matchers.
     */
    fun clone(): InsertMethodTransformInfo {
        return InsertMethodTransformInfo(
            classes, sourceClassName, destMethodName, methodNode.clone(), mayCreate
        ).also {
            it.constraintListMatchers = constraintListMatchers
            it.whiteListMatchers = whiteListMatchers
        }
    }
}
