/*
 * Renders ASM tree nodes (instructions, local variables and try/catch blocks) as readable text and
 * writes it to log.txt in the context's build directory. The opcode-to-name maps feed message(),
 * which picks a map by the node's class. The log functions join the messages and pass the text to
 * FileUtil.writeDataToFile. Every writer targets the same file, so the append flag decides whether
 * a call replaces or extends what earlier calls wrote. An opcode missing from its map is
 * concatenated as the text "null".
 */
package com.bellelor.simpleaop.utils

import com.bellelor.simpleaop.context.SimpleAopContext
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.FrameNode
import org.objectweb.asm.tree.InsnNode
import org.objectweb.asm.tree.IntInsnNode
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.LineNumberNode
import org.objectweb.asm.tree.LocalVariableNode
import org.objectweb.asm.tree.LookupSwitchInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.TryCatchBlockNode
import org.objectweb.asm.tree.TypeInsnNode
import org.objectweb.asm.tree.VarInsnNode
import java.io.File

//visit 时候的日志

val visitFieldOpcodeString = mapOf<Int, String>(
    Opcodes.GETFIELD to "GETFIELD",
    Opcodes.PUTFIELD to "PUTFIELD",
    Opcodes.GETSTATIC to "GETSTATIC",
    Opcodes.PUTSTATIC to "PUTSTATIC"

)
/**
 * Load and store opcodes keyed by their Opcodes value; message() prints the slot number after the
 * name.
 */
val visitVarInsnOpcodeString = mapOf<Int, String>(
    Opcodes.ILOAD to "ILOAD",
    Opcodes.LLOAD to "LLOAD",
    Opcodes.FLOAD to "FLOAD",
    Opcodes.DLOAD to "DLOAD",
    Opcodes.ALOAD to "ALOAD",
    Opcodes.ISTORE to "ISTORE",
    Opcodes.LSTORE to "LSTORE",
    Opcodes.FSTORE to "FSTORE",
    Opcodes.DSTORE to "DSTORE",
    Opcodes.ASTORE to "ASTORE",
    Opcodes.RET to "RET",

    )

/**
 * Covers only part of the zero-operand opcodes, so other InsnNode opcodes show up as "null" in the
 * log.
 */
val visitInsnOpcodeString = mapOf<Int, String>(
    Opcodes.ICONST_0 to "ICONST_0",
    Opcodes.ICONST_1 to "ICONST_1",
    Opcodes.ICONST_2 to "ICONST_2",
    Opcodes.ICONST_3 to "ICONST_3",
    Opcodes.ICONST_4 to "ICONST_4",
    Opcodes.ICONST_5 to "ICONST_5",
    Opcodes.LCONST_0 to "LCONST_0",
    Opcodes.LCONST_1 to "LCONST_1",
    Opcodes.FCONST_0 to "FCONST_0",
    Opcodes.FCONST_1 to "FCONST_1",
    Opcodes.FCONST_2 to "FCONST_2",
    Opcodes.DCONST_0 to "DCONST_0",
    Opcodes.DCONST_1 to "DCONST_1",
    Opcodes.IRETURN to "IRETURN",
    Opcodes.LRETURN to "LRETURN",
    Opcodes.FRETURN to "FRETURN",
    Opcodes.DRETURN to "DRETURN",
    Opcodes.ARETURN to "ARETURN",
    Opcodes.RETURN to "RETURN",
    Opcodes.ARRAYLENGTH to "ARRAYLENGTH",
    Opcodes.ATHROW to "ATHROW",
    Opcodes.MONITORENTER to "MONITORENTER",
    Opcodes.MONITOREXIT to "MONITOREXIT",
    Opcodes.DUP to "DUP",
    Opcodes.POP to "POP",
    Opcodes.NOP to "NOP",

    )

val visitTypeInsnOpcodeString = mapOf<Int, String>(
    Opcodes.NEW to "NEW",
    Opcodes.ANEWARRAY to "ANEWARRAY",
    Opcodes.CHECKCAST to "CHECKCAST",
)

val visitLdcInsnOpcodeString = mapOf<Int, String>(
    Opcodes.LDC to "LDC",
)

val visitMethodInsnOpcodeString = mapOf<Int, String>(
    Opcodes.INVOKESTATIC to "INVOKESTATIC",
    Opcodes.INVOKESPECIAL to "INVOKESPECIAL",
    Opcodes.INVOKEVIRTUAL to "INVOKEVIRTUAL",
    Opcodes.INVOKEINTERFACE to "INVOKEINTERFACE",
)

val visitIntInsnOpcodeString = mapOf<Int, String>(
    Opcodes.BIPUSH to "BIPUSH",
)

val visitJumpInsnOpcodeString = mapOf<Int, String>(
    Opcodes.GOTO to "GOTO",
    Opcodes.IFEQ to "IFEQ",
    Opcodes.IFNE to "IFNE",
    Opcodes.IFLT to "IFLT",
    Opcodes.IFGE to "IFGE",
    Opcodes.IFGT to "IFGT",
    Opcodes.IFLE to "IFLE",
    Opcodes.IFNULL to "IFNULL",
    Opcodes.IF_ICMPLE to "IF_ICMPLE",
)

val visitLookupSwitchOpcodeString = mapOf<Int, String>(
    Opcodes.LOOKUPSWITCH to "LOOKUPSWITCH",
)


val visitInvokeDynamicOpcodeString = mapOf<Int, String>(
    Opcodes.INVOKEDYNAMIC to "INVOKEDYNAMIC",
)

/**
 * Keyed by FrameNode.type, not by an opcode, so it is looked up with type in message().
 */
val frameOpcodeString = mapOf<Int, String>(
    Opcodes.F_NEW to "NEW",
    Opcodes.F_FULL to "FULL",
    Opcodes.F_APPEND to "APPEND",
    Opcodes.F_CHOP to "CHOP",
    Opcodes.F_SAME to "SAME",
    Opcodes.F_SAME1 to "SAME1",

    )


/**
 * Builds the whole text in memory and writes it once. Each node adds a leading "\n", so a run of
 * three nodes yields "\nA\nB\nC". With append false, any earlier log content is replaced.
 */
fun Iterable<AbstractInsnNode>.logMessage(context: SimpleAopContext, append: Boolean = false) {
    var log = ""
    forEach {
        log += "\n" + it.message()
    }
    FileUtil.writeDataToFile(File(context.buildDir(), "log.txt"), log, append)
}

/**
 * The branch is chosen by node subclass. Labels use the same toString wherever they appear (jumps,
 * switches, frames, line numbers), so matching text links a jump to its target label.
 */
fun AbstractInsnNode.message(): String {
    return when (this) {
        is InsnNode -> {
            "  " + visitInsnOpcodeString[opcode]
        }
        is IntInsnNode -> {
            "  " + visitIntInsnOpcodeString[opcode] + " " + operand
        }
        is VarInsnNode -> {
            "  " + visitVarInsnOpcodeString[opcode] + " " + `var`
        }
        is FieldInsnNode -> {
            "  " + visitFieldOpcodeString[opcode] + " " + owner + "." + name + " : " + desc
        }
        is MethodInsnNode -> {
            "  " + visitMethodInsnOpcodeString[opcode] + " " + owner + "." + name + " " + desc
        }
        is LdcInsnNode -> {
            "  " + visitLdcInsnOpcodeString[opcode] + " " + cst
        }
        is JumpInsnNode -> {
            "  " + visitJumpInsnOpcodeString[opcode] + " " + label
        }
        is LabelNode -> {
            "Label : " + this.toString()
        }
        is TypeInsnNode -> {
            "  " + visitTypeInsnOpcodeString[opcode] + " " + desc
        }
        is LookupSwitchInsnNode -> {
            // The switch keys and labels are parallel lists, so each key pairs with the label at
            // the same index. For example, keys [1, 5] give the lines "1 : L_a" and "5 : L_b".
            var message = "  " + visitLookupSwitchOpcodeString[opcode]
            keys.forEachIndexed { index, key ->
                message += "\n    " + key + " : " + labels[index]
            }
            message
        }
        is InvokeDynamicInsnNode -> {
            // The bootstrap method handle and each of its arguments go on their own indented line
            // between the brackets.
            var message =
                "  " + visitInvokeDynamicOpcodeString[opcode] + " " + name + " " + desc + " ["
            message += "\n   " + bsm
            bsmArgs.forEach {
                message += "\n   " + it
            }
            message += "\n  ]"
            message
        }
        is FrameNode -> {
            "FRAME " + frameOpcodeString[type]+" "+local+" "+stack
        }
        is LineNumberNode -> {
            "LINENUMBER "+line+" "+start
        }
        else -> {
            "  $this"
        }

    }
}


/**
 * Fields print in the order name, descriptor, start label, end label, slot index.
 */
fun LocalVariableNode.message(): String {
    return "LOCALVARIABLE $name $desc $start $end $index"
}

/**
 * Same join-then-write pattern as the instruction log, so appending a local-variable dump after an
 * instruction dump needs append true.
 */
fun Iterable<LocalVariableNode>.logLocalVariableMessage(
    context: SimpleAopContext,
    append: Boolean = false
) {
    var log = ""
    forEach {
        log += "\n" + it.message()
    }
    FileUtil.writeDataToFile(File(context.buildDir(), "log.txt"), log, append)
}

/**
 * In ASM a null type marks a handler that catches every exception, which prints here as "null".
 */
fun TryCatchBlockNode.message(): String {
    return "TRYCATCHBLOCK $start $end $handler $type"
}

/**
 * Same join-then-write pattern as the instruction log, so appending a try/catch dump after an
 * instruction dump needs append true.
 */
fun List<TryCatchBlockNode>.logMessage(context: SimpleAopContext, append: Boolean = false) {
    var log = ""
    forEach {
        log += "\n" + it.message()
    }
    FileUtil.writeDataToFile(File(context.buildDir(), "log.txt"), log, append)

}

/**
 * Writes the string exactly as given, with no leading newline, so a caller that appends must add
 * its own separator.
 */
fun String.logMessage(context: SimpleAopContext, append: Boolean = false) {
    FileUtil.writeDataToFile(File(context.buildDir(), "log.txt"), this, append)
}
