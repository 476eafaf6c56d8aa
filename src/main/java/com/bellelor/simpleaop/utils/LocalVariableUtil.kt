/*
 * Builds a local variable table for a method from its access flags, descriptor and instructions.
 * Start and end labels are found, or added to the instruction list itself, so the list is changed
 * as a side effect. The receiver and the parameters get entries spanning the whole method. Each
 * store instruction then gets an entry from the latest label to the end, with its type read from a
 * frame just before the store or from the instruction that produced the stored value. Every entry
 * except this is named var plus its slot.
 */
package com.bellelor.simpleaop.utils

import org.objectweb.asm.Label
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.FrameNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.LocalVariableNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.TypeInsnNode
import org.objectweb.asm.tree.VarInsnNode

object LocalVariableUtil {
    /**
     * Returns entries in this order: this, then the parameters, then one per typed store in
     * instruction order. A slot stored more than once gets several entries.
     */
    fun generatorLocalVariables(
        className: String,
        methodAccess: Int,
        methodDesc: String,
        instructions: InsnList
    ): List<LocalVariableNode> {
        val localVariables = ArrayList<LocalVariableNode>()

        val isStaticMethod = BOUtil.isStaticMethod(methodAccess)

        // Starts at -1 so the first increment gives slot 0. Example: an instance method (JI)V puts
        // this at 0, the long at 1 (also filling 2, since its size is 2) and the int at 3.
        var varOffset = -1

        var startLabelNode: LabelNode? = null
        var endLabelNode: LabelNode? = null

        // Finds the first and last labels already present.
        for (insn in instructions) {
            if (insn is LabelNode) {
                if (startLabelNode == null) {
                    startLabelNode = insn
                }

                endLabelNode = insn
            }
        }

        // Labels are added when absent, so every entry has both a start and an end label. The end
        // label goes after the last instruction, as a table written by the compiler has it.
        if (startLabelNode == null) {
            startLabelNode = LabelNode(Label())

            instructions.insert(startLabelNode)
        }

        if (endLabelNode == null || endLabelNode != instructions.last) {
            endLabelNode = LabelNode(Label())

            instructions.add(endLabelNode)
        }

        // Only instance methods hold the receiver in slot 0.
        if (!isStaticMethod) {
            varOffset++

            localVariables.add(
                LocalVariableNode("this", "L${className};", null, startLabelNode, endLabelNode, varOffset)
            )
        }

        val paramDesc = Type.getArgumentTypes(methodDesc)

        for (argType in paramDesc) {
            varOffset++

            localVariables.add(
                LocalVariableNode("var${varOffset}", argType.descriptor, null, startLabelNode, endLabelNode, varOffset)
            )
            // long and double take two slots
            varOffset += argType.size - 1
        }

        // Start of the range for store entries: the label most recently passed, or the method's
        // start label when no label precedes the store.
        var latestLabelNode: LabelNode? = null

        val iterator = instructions.iterator()
        // This pass also visits any labels inserted above.
        while (iterator.hasNext()) {
            val currentInsn = iterator.next()

            if (currentInsn is LabelNode) {
                latestLabelNode = currentInsn
            }

            if (currentInsn is VarInsnNode) {
                if (OpcodeUtil.isStore(currentInsn.opcode)) {
                    val previousInsn = currentInsn.previous

                    // With a frame just before the store, the type comes from the top of the
                    // frame's stack: an internal name, or a tag for a base type.
                    if (previousInsn is FrameNode) {
                        // A null stack, or any other tag such as NULL or an uninitialized object,
                        // falls back to Object.
                        val typeDesc = when (val top = previousInsn.stack?.lastOrNull()) {
                            is String -> Type.getObjectType(top).descriptor
                            Opcodes.INTEGER -> "I"
                            Opcodes.FLOAT -> "F"
                            Opcodes.LONG -> "J"
                            Opcodes.DOUBLE -> "D"
                            else -> "Ljava/lang/Object;"
                        }

                        localVariables.add(
                            LocalVariableNode(
                                "var${currentInsn.`var`}",
                                typeDesc,
                                null,
                                latestLabelNode ?: startLabelNode,
                                endLabelNode,
                                currentInsn.`var`
                            )
                        )
                    } else {
                        // Walk backwards to the instruction that produced the stored value to infer its type
                        var previousIndex = instructions.indexOf(currentInsn) - 1

                        // The first instruction met produced the value: a constructor call, another
                        // method call, a field read or a cast gives its type. Labels and line
                        // numbers are passed over.
                        while (previousIndex >= 0) {
                            val previousInsn = instructions[previousIndex]

                            if (previousInsn is MethodInsnNode) {
                                // A constructor call means the stored value is the new object, so
                                // its type is the owner class. For example, NEW
                                // java/util/ArrayList, DUP, INVOKESPECIAL <init>, ASTORE gives
                                // Ljava/util/ArrayList;.
                                if (previousInsn.opcode == Opcodes.INVOKESPECIAL && previousInsn.name == "<init>") {
                                    localVariables.add(
                                        LocalVariableNode(
                                            "var${currentInsn.`var`}",
                                            "L${previousInsn.owner};",
                                            null,
                                            latestLabelNode ?: startLabelNode,
                                            endLabelNode,
                                            currentInsn.`var`
                                        )
                                    )

                                    break
                                } else {
                                    // For any other call, the stored value is the call's result: a
                                    // descriptor (I)Ljava/lang/String; gives Ljava/lang/String;.
                                    val returnType = Type.getReturnType(previousInsn.desc).descriptor

                                    localVariables.add(
                                        LocalVariableNode(
                                            "var${currentInsn.`var`}",
                                            returnType,
                                            null,
                                            latestLabelNode ?: startLabelNode,
                                            endLabelNode,
                                            currentInsn.`var`
                                        )
                                    )

                                    break
                                }
                            } else if (previousInsn.opcode == Opcodes.GETFIELD) {
                                if (previousInsn is FieldInsnNode) {
                                    val fieldDesc = previousInsn.desc

                                    localVariables.add(
                                        LocalVariableNode(
                                            "var${currentInsn.`var`}",
                                            fieldDesc,
                                            null,
                                            latestLabelNode ?: startLabelNode,
                                            endLabelNode,
                                            currentInsn.`var`
                                        )
                                    )

                                    break
                                }
                            } else if (previousInsn.opcode == Opcodes.CHECKCAST) {
                                if (previousInsn is TypeInsnNode) {
                                    val typeName = previousInsn.desc

                                    // The cast operand is an internal name, so it becomes an object
                                    // or array descriptor unless it is a base type.
                                    val typeDesc = if (BoxUtil.isBaseType(typeName)) typeName else Type.getObjectType(typeName).descriptor

                                    localVariables.add(
                                        LocalVariableNode(
                                            "var${currentInsn.`var`}",
                                            typeDesc,
                                            null,
                                            latestLabelNode ?: startLabelNode,
                                            endLabelNode,
                                            currentInsn.`var`
                                        )
                                    )

                                    break
                                }
                            }

                            // Labels, line numbers and frames have opcode -1 in ASM, so they fail
                            // this test and the walk goes on; any other instruction ends it.
                            if (previousInsn.opcode >= 0) {
                                // Another instruction produced the value: a base-type store
                                // (ISTORE, LSTORE, FSTORE, DSTORE) still tells its type.
                                if (currentInsn.opcode != Opcodes.ASTORE) {
                                    // ISTORE to DSTORE are consecutive opcodes, so subtracting
                                    // ISTORE indexes the string: LSTORE gives 1 and so J. An
                                    // ASTORE that reaches this point gets no entry.
                                    localVariables.add(
                                        LocalVariableNode(
                                            "var${currentInsn.`var`}",
                                            "IJFD"[currentInsn.opcode - Opcodes.ISTORE].toString(),
                                            null,
                                            latestLabelNode ?: startLabelNode,
                                            endLabelNode,
                                            currentInsn.`var`
                                        )
                                    )
                                }

                                break
                            }

                            // If the walk passes the first instruction without meeting a real one,
                            // the store gets no entry.
                            previousIndex--
                        }
                    }
                }
            }
        }

        return localVariables
    }
}
