/*
 * Recognizes, inside ASM instruction trees, static calls to particular marker methods on the class
 * whose internal name is Method.CLASS_NAME. Each check comes as a pair. The node overload accepts
 * any instruction, returns false for anything that is not a MethodInsnNode, and otherwise forwards
 * its opcode, owner and name to the three-argument overload, which holds the actual rule. A call
 * matches only if it is INVOKESTATIC with an exact owner and an exact method name. The descriptor
 * is never looked at, so every overload of a marker name counts.
 */
package com.bellelor.simpleaop.utils

import com.bellelor.simpleaop.api.Method
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.MethodInsnNode

object MethodUtil {

    fun isCallSuperVoid(node: AbstractInsnNode): Boolean {
        // A non-method instruction such as a label, a field access or an INVOKEDYNAMIC node falls
        // through to false.
        if (node is MethodInsnNode) {
            with(node) {
                if (isCallSuperVoid(opcode, owner, name)) {
                    return true
                }
            }
        }
        return false
    }

    fun isCallSuperVoid(
        opcode: Int,
        owner: String,
        name: String
    ): Boolean {
        // Names are compared for equality, not by prefix, which keeps this apart from isCallSuper:
        // an invokeSuperVoid call makes isCallSuper false, and an invokeSuper call makes this
        // false.
        return opcode == Opcodes.INVOKESTATIC && owner ==
                Method.CLASS_NAME && name == "invokeSuperVoid"
    }

    fun isCallSuper(node: AbstractInsnNode): Boolean {
        if (node is MethodInsnNode) {
            with(node) {
                if (isCallSuper(opcode, owner, name)) {
                    return true
                }
            }
        }
        return false
    }

    fun isCallSuper(
        opcode: Int,
        owner: String,
        name: String
    ): Boolean {
        return opcode == Opcodes.INVOKESTATIC && owner ==
                Method.CLASS_NAME && name == "invokeSuper"
    }

    fun isCallVoid(node: AbstractInsnNode): Boolean {
        if (node is MethodInsnNode) {
            with(node) {
                if (isCallVoid(opcode, owner, name)) {
                    return true
                }
            }
        }
        return false
    }

    fun isCallVoid(
        opcode: Int,
        owner: String,
        name: String
    ): Boolean {
        // This rule is exact as well, and callVoid and call differ only by name, since their
        // opcode and owner are identical.
        return opcode == Opcodes.INVOKESTATIC && owner ==
                Method.CLASS_NAME && name == "callVoid"
    }

    fun isCall(node: AbstractInsnNode): Boolean {
        if (node is MethodInsnNode) {
            with(node) {
                if (isCall(opcode, owner, name)) {
                    return true
                }
            }
        }
        return false
    }

    fun isCall(opcode: Int, owner: String, name: String): Boolean {
        return opcode == Opcodes.INVOKESTATIC && owner ==
                Method.CLASS_NAME && name == "call"
    }

    fun isOriginReturn(node: AbstractInsnNode): Boolean {
        if (node is MethodInsnNode) {
            with(node) {
                if (isOriginReturn(opcode, owner, name)) {
                    return true
                }
            }
        }
        return false
    }

    fun isOriginReturn(
        opcode: Int,
        owner: String,
        name: String
    ): Boolean {
        // An INVOKEVIRTUAL or INVOKESPECIAL to the same name does not qualify.
        return opcode == Opcodes.INVOKESTATIC && owner ==
                Method.CLASS_NAME && name == "originReturn"
    }

    fun isGetLocalVariable(node: AbstractInsnNode): Boolean {
        if (node is MethodInsnNode) {
            with(node) {
                if (isGetLocalVariable(opcode, owner, name)) {
                    return true
                }
            }
        }
        return false
    }

    fun isGetLocalVariable(
        opcode: Int,
        owner: String,
        name: String
    ): Boolean {
        return opcode == Opcodes.INVOKESTATIC && owner ==
                Method.CLASS_NAME && name == "getLocalVariable"
    }

}
