/*
 * Copies ASM tree structures so that a copy can be edited or inserted elsewhere without touching
 * the source.
 */
package com.bellelor.simpleaop.utils

import com.ss.android.ugc.bytex.common.Constants
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.LocalVariableNode
import org.objectweb.asm.tree.MethodNode

fun MethodNode.clone(): MethodNode {
    // The empty node gets the same header, and then accept replays this method's body, try-catch
    // blocks and local variables into it.
    return MethodNode(
        Constants.ASM_API,
        access,
        name,
        desc,
        signature,
        exceptions?.toTypedArray()
    ).also { accept(it) }
}

fun LocalVariableNode.clone(
    start: LabelNode? = null,
    end: LabelNode? = null,
    index: Int? = null
): LocalVariableNode {
    // A null argument means keep the current value, so none of the three can be reset to null
    // through this call.
    return LocalVariableNode(
        name,
        desc,
        signature,
        start ?: this.start,
        end ?: this.end,
        index ?: this.index
    )
}

fun Iterable<AbstractInsnNode>.clone(): InsnList {
    // every label gets a fresh counterpart so jumps in the copy point into the copy
    val labelMap = mutableMapOf<LabelNode, LabelNode>().apply {
        this@clone.forEach {
            if (it is LabelNode) {
                this[it] = LabelNode()
            }
        }
    }
    val copy = InsnList()
    this@clone.forEach {
        copy.add(it.clone(labelMap))

    }
    return copy
}
