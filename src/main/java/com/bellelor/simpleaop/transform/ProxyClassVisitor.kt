/*
 * Rewrites method bodies so that matched calls to a proxy class's method become static calls to a
 * configured source method. visit records the class name and the proxy rules that apply to this
 * class, so it must run before visitMethod. visitMethod narrows those rules per method and, if any
 * remain, hands the method to a buffering node instead of the downstream visitor. When the method
 * ends, that node rewrites its instruction list and only then replays it downstream. Methods with
 * no matching rule pass through untouched.
 */
package com.bellelor.simpleaop.transform

import com.bellelor.simpleaop.context.SimpleAopContext
import com.bellelor.simpleaop.transform.data.ProxyTransformInfo
import com.bellelor.simpleaop.utils.BOUtil
import com.bellelor.simpleaop.utils.LocalVariableUtil
import com.bellelor.simpleaop.utils.OpcodeUtil
import com.bellelor.simpleaop.utils.toInsnList
import com.ss.android.ugc.bytex.common.Constants
import com.ss.android.ugc.bytex.common.visitor.BaseClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.CHECKCAST
import org.objectweb.asm.Opcodes.IFNULL
import org.objectweb.asm.Opcodes.INVOKESTATIC
import org.objectweb.asm.Opcodes.INVOKEVIRTUAL
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.FrameNode
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.LocalVariableNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.TypeInsnNode
import org.objectweb.asm.tree.VarInsnNode

class ProxyClassVisitor(private val context: SimpleAopContext) : BaseClassVisitor() {
    /**
     * Proxy rules kept for the class being visited; filled once in visit and read by every
     * visitMethod call.
     */
    private val transformInfoList = mutableListOf<ProxyTransformInfo>()
    /**
     * Internal name of the visited class; an empty string when ASM passes null.
     */
    private lateinit var className: String
    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        super.visit(version, access, name, signature, superName, interfaces)
        this.className = name ?: ""
        // A rule is dropped when this class is the rule's own source class or that class's
        // Companion, so a source method is not rewritten into a call to itself. The whitelist test
        // depends only on the class name, so a whitelisted class drops every rule at once.
        transformInfoList.addAll(context.getTransformInfosByClassName(name ?: "")
            .asSequence()
            .filterIsInstance<ProxyTransformInfo>()
            .filter { it.sourceClassName != name && "${it.sourceClassName}\$Companion" != name }
            .filter { !context.inGlobalWhiteList(this.className) }
            .toList())
    }

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        val methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        // Rules are narrowed per method through the context, using this class's name with the
        // method's name and descriptor.
        val needHandleTransformInfos = transformInfoList.filter { context.needHandle(it, className, name, descriptor) }
        if (needHandleTransformInfos.isEmpty()) {
            return methodVisitor
        }
        // The returned node buffers the whole method body; nothing reaches methodVisitor until
        // visitEnd calls accept.
        return ProxyMethodVisitor(methodVisitor, needHandleTransformInfos, access, name, descriptor, signature, exceptions)
    }

    /**
     * Buffers one method as a tree so instructions can be inspected backwards and removed before
     * anything is written.
     */
    inner class ProxyMethodVisitor(
        private val methodVisitor: MethodVisitor,
        private val transformInfoList: List<ProxyTransformInfo>,
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ) : MethodNode(Constants.ASM_API, access, name, descriptor, signature, exceptions) {

        override fun visitEnd() {
            super.visitEnd()
            val newInstructions = mutableListOf<AbstractInsnNode>()
            val needRemoveContentLabel = mutableListOf<LabelNode>()
            val needRemoveNodes = mutableListOf<AbstractInsnNode>()
            //generator localVariables if necessary
            val localVariables = let {
                val paramSize = Type.getArgumentTypes(this.desc).size
                // A table is generated only when none was recorded and the method has a receiver
                // or at least one parameter; a static no-argument method keeps its recorded value.
                if ((this.localVariables.isNullOrEmpty()) && (!BOUtil.isStaticMethod(access) || paramSize > 0)) {
                    LocalVariableUtil.generatorLocalVariables(className,
                        access,
                        desc,
                        instructions)
                } else {
                    this.localVariables
                }
            }

            // Iterates the original list, which stays unmodified; kept nodes are copied into
            // newInstructions, and removals are applied only after the loop.
            instructions.forEachIndexed { index, instruction ->
                //visit method, can be invokestatic, invokevirtual or invokespecial
                if (instruction is MethodInsnNode) {
                    val proxyInfo = transformInfoList.filter {
                        it.proxyClassName == instruction.owner && it.proxyMethodName == instruction.name
                    }.let {
                        when (instruction.opcode) {
                            // Static calls need the exact descriptor; any opcode besides
                            // INVOKESTATIC and INVOKEVIRTUAL never matches.
                            INVOKESTATIC -> it.find {
                                it.invokeMethodDescriptor == instruction.desc
                            }
                            INVOKEVIRTUAL -> {
                                if (instruction.desc == null) {
                                    it.find {
                                        it.invokeMethodDescriptor == instruction.desc
                                    }
                                } else {
                                    // Prepends the receiver type to the argument list, e.g. owner
                                    // a/B with desc (I)V gives (La/B;I)V, matching a source method
                                    // that takes the original object as its first argument.
                                    val methodDescriptor = "(L${instruction.owner};${instruction.desc.substring(1)}"
                                    it.find {
                                        (it.invokeMethodDescriptor == instruction.desc || (it.usedOriginObject && it.invokeMethodDescriptor == methodDescriptor))
                                    }
                                }
                            }
                            else -> null
                        }
                    } ?: let {
                        // Calls without a matching rule are copied unchanged.
                        newInstructions.add(instruction)
                        return@forEachIndexed
                    }
                    //not invokestatic need optimize, invokestatic maybe has this problem:Any instruction code before the LabelNode node will be added to remove
                    if (instruction.opcode == INVOKEVIRTUAL && !proxyInfo.usedOriginObject) {
                        for (i in newInstructions.size - 1 downTo 0) {
                            val beProxyInstruction = newInstructions[i]
                            if (beProxyInstruction is MethodInsnNode) {
                                val returnTypeDescriptor = Type.getReturnType(beProxyInstruction.desc).descriptor
                                val next = beProxyInstruction.next
                                //is CHECKCAST: String.value() as TextView
                                val isCheckcast = next is TypeInsnNode && next.opcode == CHECKCAST && next.desc == instruction.owner
                                // A receiver producer is either a call returning the owner type or
                                // a call whose next node casts to it. With the cast, startIndex is
                                // i + 1 so the cast, already copied after the call, is removed
                                // too; removal stops at the nearest label, which is kept.
                                if (isCheckcast || returnTypeDescriptor == "L${instruction.owner};") {
                                    val startIndex = if (isCheckcast) i + 1 else i
                                    //checkcast instruction need clear before instructions
                                    for (j in startIndex downTo 0) {
                                        val optimizeInstruction = newInstructions[j]
                                        if (optimizeInstruction is LabelNode) {
                                            break
                                        }
                                        needRemoveNodes.add(optimizeInstruction)
                                    }
                                    // Only the closest matching producer is removed; calls and
                                    // loads that do not match are passed over.
                                    break
                                }
                            } else if (beProxyInstruction is VarInsnNode && OpcodeUtil.isLoad(beProxyInstruction.opcode)) {
                                //code like: aload3
                                //                     ifnull
                                // process
                                //             label
                                //                     astore3
                                val localVarInsnNode = localVariables.find {
                                    // Matches a load only when its slot is declared with the proxy
                                    // class's type.
                                    it.index == beProxyInstruction.`var` && it.desc == "L${proxyInfo.proxyClassName};"
                                }
                                if (localVarInsnNode != null) {
                                    //must be nonnull
                                    val ifnull = beProxyInstruction.next
                                    // When the node after the load is followed by an IFNULL jump,
                                    // that node is removed and the jump target is marked, so the
                                    // code after that label is cleared when the loop reaches it.
                                    if ((ifnull.next as? JumpInsnNode)?.opcode == IFNULL) {
                                        //field invoke with field, first remove ifnull
                                        needRemoveNodes.add(ifnull)
                                        //mark what after label need remove but reserve labelNode
                                        needRemoveContentLabel.add((ifnull.next as JumpInsnNode).label)
                                        break
                                    } else {
                                        //Field invocation without field
                                        needRemoveNodes.add(beProxyInstruction)
                                        break
                                    }
                                }
                            }
                        }
                    }
                    //replaced by proxy-source method
                    newInstructions.add(MethodInsnNode(INVOKESTATIC,
                        proxyInfo.sourceClassName,
                        proxyInfo.sourceMethodName,
                        proxyInfo.invokeMethodDescriptor,
                        false))
                } else {
                    // Only labels followed directly by a frame are checked against the marked
                    // labels.
                    if (instruction is LabelNode && (instruction.next as? FrameNode) != null) {
                        if (needRemoveContentLabel.removeIf { it == instruction }) {
                            //get label next index
                            for (i in index + 1 until instructions.size()) {
                                val label = instructions.get(i)
                                if (label is LabelNode) {
                                    break
                                }
                                //has last optimize instructions will be rewrite
                                needRemoveNodes.add(label)
                            }
                        }
                    }
                    newInstructions.add(instruction)
                }
            }
            // Removal is deferred so the backward scans above could still index newInstructions by
            // position.
            newInstructions.removeAll(needRemoveNodes)
            instructions = newInstructions.toInsnList()
            // The buffered maxima belong to the old instruction list, so they are overwritten
            // before the replay.
            visitMaxs(-1, -1)
            // Replays the rewritten method into the visitor that super.visitMethod returned.
            accept(methodVisitor)
        }

    }
}
