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
     * Builds a local-variable table. It holds this, each argument, and one entry per store whose
     * type can be inferred. Every entry ends at the method's last label.
     */
    fun generatorLocalVariables(
        className: String,
        methodAccess: Int,
        methodDesc: String,
        instructions: InsnList
    ): List<LocalVariableNode> {
        val localVariables = ArrayList<LocalVariableNode>()

        val isStaticMethod = BOUtil.isStaticMethod(methodAccess)

        var varOffset = -1

        var startLabelNode: LabelNode? = null
        var endLabelNode: LabelNode? = null

        // The first and last labels bound the range of this and of the arguments.
        for (insn in instructions) {
            if (insn is LabelNode) {
                if (startLabelNode == null) {
                    startLabelNode = insn
                }

                endLabelNode = insn
            }
        }

        // Labels are added when absent, so every entry has both a start and an end label.
        if (startLabelNode == null) {
            startLabelNode = LabelNode(Label())

            instructions.insert(startLabelNode)
        }

        if (endLabelNode == null) {
            endLabelNode = LabelNode(Label())

            instructions.add(endLabelNode)
        }

        // Instance methods hold this in slot 0, so arguments start at slot 1.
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
        }

        var latestLabelNode: LabelNode? = null

        val iterator = instructions.iterator()
        while (iterator.hasNext()) {
            val currentInsn = iterator.next()

            // Entries for stores start at the most recent label, or at the method start if none
            // has been seen yet.
            if (currentInsn is LabelNode) {
                latestLabelNode = currentInsn
            }

            if (currentInsn is VarInsnNode) {
                if (OpcodeUtil.isStore(currentInsn.opcode)) {
                    val previousInsn = currentInsn.previous

                    // With a frame just before the store, the type comes from the frame's first
                    // local. It is wrapped as an object descriptor unless it is a base type.
                    if (previousInsn is FrameNode) {
                        val desc = previousInsn.local?.firstOrNull().toString()

                        val typeDesc = if (BoxUtil.isBaseType(desc)) desc else "L${desc};"

                        localVariables.add(
                            LocalVariableNode(
                                "var${currentInsn.`var`}",
                                "${typeDesc}",
                                null,
                                latestLabelNode ?: startLabelNode,
                                endLabelNode,
                                currentInsn.`var`
                            )
                        )
                    } else {
                        // Walk backwards to the instruction that produced the stored value to infer its type
                        var previousIterator = instructions.indexOf(currentInsn) - 1

                        // The walk stops at the first constructor call, static call, field read or
                        // cast. Other instructions, including other method calls, are passed over.
                        // If none is found, no entry is added.
                        while (previousIterator >= 0) {
                            val previousInsn = instructions[previousIterator]

                            if (previousInsn is MethodInsnNode) {
                                // A constructor call types the value as its owner class.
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
                                } else if (previousInsn.opcode == Opcodes.INVOKESTATIC) {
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
                                    val fieldName = previousInsn.desc

                                    // The cast operand is an internal name, so it is wrapped as an
                                    // object descriptor unless it is a base type.
                                    val fieldDesc = if (BoxUtil.isBaseType(fieldName)) previousInsn.desc else "L${previousInsn.desc};"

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
                            }

                            previousIterator--
                        }
                    }
                }
            }
        }

        return localVariables
    }
}
