package com.bellelor.simpleaop.transform.data

import com.bellelor.simpleaop.model.FieldInfo
import com.bellelor.simpleaop.model.toFieldInfo
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.LabelNode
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

    // Collects the instructions between the last label before the field assignment and the assignment itself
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
        // When no label precedes the assignment this is -1, and the slice then starts at the first
        // instruction.
        val lastLabelNodeIndex = initMethodNode
            .instructions
            .asSequence()
            .filterIndexed { index, _ ->
                index < putFieldNodeIndex
            }.indexOfLast {
                it is LabelNode
            }
        // Half-open range: the label is kept and the field instruction itself is left out.
        initFieldInstructions = initMethodNode
            .instructions
            .filterIndexed { index, _ ->
                index >= lastLabelNodeIndex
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
