package com.bellelor.simpleaop.transform.data

import com.bellelor.simpleaop.model.FieldInfo
import com.bellelor.simpleaop.model.toFieldInfo
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode

class InsertFieldTransformInfo(
    classes: List<String>,
    sourceClassName: String,
    val destClassName: String,
    private val fieldNode: FieldNode,
    private val initMethodNode: MethodNode,
) : TransformInfo(classes, sourceClassName, "<init>") {
    val access: Int get() = fieldNode.access
    val name: String get() = fieldNode.name
    val desc: String get() = fieldNode.desc
    val signature: String? get() = fieldNode.signature
    val value: Any? get() = fieldNode.value
    val fieldInfo: FieldInfo get() = fieldNode.toFieldInfo()

    /**
     * Stays empty when the hook's constructor stores no value to the field (no initializer); the
     * field then keeps its default value.
     */
    var initFieldInstructions: List<AbstractInsnNode> = emptyList()

    // Collects the whole initializer: from after the super-constructor call or the previous field
    // store, whichever is later, up to the field assignment itself
    private fun findInitFieldInstructions() {
        val putFieldNodeIndex = initMethodNode
            .instructions
            .indexOfFirst {
                it is FieldInsnNode
                        && it.name == name
            }
        if (putFieldNodeIndex == -1) {
            return
        }
        // The super-constructor call is the first <init> call that no NEW is waiting for.
        var waitingNewCount = 0
        val superCallIndex = initMethodNode.instructions.indexOfFirst {
            if (it.opcode == Opcodes.NEW) waitingNewCount++
            it is MethodInsnNode && it.name == "<init>" && waitingNewCount-- == 0
        }
        val lastPutFieldIndex = initMethodNode
            .instructions
            .asSequence()
            .filterIndexed { index, _ ->
                index < putFieldNodeIndex
            }.indexOfLast {
                it.opcode == Opcodes.PUTFIELD
            }
        val startIndex = maxOf(superCallIndex, lastPutFieldIndex) + 1
        // Half-open range: the field instruction itself is left out.
        initFieldInstructions = initMethodNode
            .instructions
            .filterIndexed { index, _ ->
                index >= startIndex
                        && index < putFieldNodeIndex
            }
    }

    /**
     * Runs after the constructor properties are assigned, because name reads fieldNode.
     */
    init {
        findInitFieldInstructions()
    }
}
