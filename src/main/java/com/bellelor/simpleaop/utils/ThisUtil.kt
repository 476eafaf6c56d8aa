/*
 * Recognizes INVOKESTATIC calls named get or getField on the class whose internal name is
 * This.CLASS_NAME, using the same paired overloads as MethodUtil: the node form rejects non-method
 * instructions and defers to the opcode, owner and name form.
 */
package com.bellelor.simpleaop.utils

import com.bellelor.simpleaop.api.This
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.MethodInsnNode

object ThisUtil {

    fun isGet(node: AbstractInsnNode): Boolean {
        if (node is MethodInsnNode) {
            with(node) {
                if (isGet(opcode, owner, name)) {
                    return true
                }
            }
        }
        return false
    }

    fun isGet(opcode: Int, owner: String, name: String): Boolean {
        // The descriptor is ignored, so any static overload named get on that owner matches.
        return opcode == Opcodes.INVOKESTATIC && owner ==
                This.CLASS_NAME && name == "get"
    }

    fun isGetField(node: AbstractInsnNode): Boolean {
        if (node is MethodInsnNode) {
            with(node) {
                if (isGetField(opcode, owner, name)) {
                    return true
                }
            }
        }
        return false
    }

    fun isGetField(opcode: Int, owner: String, name: String): Boolean {
        return opcode == Opcodes.INVOKESTATIC && owner ==
                This.CLASS_NAME && name == "getField"
    }
}
