/*
 * Extensions over ASM instruction sequences that find the return instruction and split a method
 * body at the last label before that return. withoutReturnInstructions and returnInstructions
 * share one split index, so between them they hold every node exactly once and in order, and
 * toInsnList can rebuild an InsnList from either part.
 */
package com.bellelor.simpleaop.utils

import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.LabelNode

/**
 * Gives the index of the last return of any kind, or -1 when there is none.
 */
fun Iterable<AbstractInsnNode>.returnNodeIndex(): Int {
    return indexOfLast {
        OpcodeUtil.isReturn(it.opcode)
    }
}

/**
 * Unlike returnNodeIndex, this picks the first return rather than the last.
 */
fun Iterable<AbstractInsnNode>.returnNode(): AbstractInsnNode? {
    return firstOrNull {
        OpcodeUtil.isReturn(it.opcode)
    }
}

fun List<AbstractInsnNode>.isVoidReturn(): Boolean {
    val insnNode = this[this.returnNodeIndex()]

    return insnNode.opcode == Opcodes.RETURN
}

fun Iterable<AbstractInsnNode>.findLastLabelNodeBeforeReturn(): LabelNode? {
    val returnIndex = returnNodeIndex()

    return asSequence()
        .filterIndexed { index, _ ->
            index < returnIndex
        }
        .lastOrNull {
            it is LabelNode
        } as? LabelNode
}

fun Iterable<AbstractInsnNode>.findLastLabelNodeIndexBeforeReturn(): Int {
    val returnIndex = returnNodeIndex()

    // filterIndexed keeps a prefix, so indices in the filtered sequence equal those in the
    // original. With no return, returnIndex is -1, nothing passes and the result is -1.
    return asSequence()
        .filterIndexed { index, _ ->
            index < returnIndex
        }
        .indexOfLast { it is LabelNode }
}

fun Iterable<AbstractInsnNode>.withoutReturnInstructions(): List<AbstractInsnNode> {
    val lastLabelNodeIndexBeforeReturn = findLastLabelNodeIndexBeforeReturn()

    // Example: with a label at index 5 and a return at 7, this keeps nodes 0 to 4 and
    // returnInstructions keeps 5 onward. With -1, this part is empty and returnInstructions keeps
    // everything.
    return filterIndexed { index, _ ->
        index < lastLabelNodeIndexBeforeReturn
    }
}

fun Iterable<AbstractInsnNode>.returnInstructions(): List<AbstractInsnNode> {
    val lastLabelNodeIndexBeforeReturn = findLastLabelNodeIndexBeforeReturn()

    return filterIndexed { index, _ ->
        index >= lastLabelNodeIndexBeforeReturn
    }
}

fun Iterable<AbstractInsnNode>.toInsnList(): InsnList {
    return InsnList().apply {
        this@toInsnList.forEach { this.add(it) }
    }
}
