/*
 * Classifies raw JVM opcodes by kind, relying on the specification's contiguous opcode numbering.
 */
package com.bellelor.simpleaop.utils

import org.objectweb.asm.Opcodes.*

class OpcodeUtil {
    companion object {
        fun isReturn(opcode: Int): Boolean {
            // The range covers IRETURN through ARETURN plus the void RETURN, and ATHROW is
            // excluded.
            return opcode >= IRETURN && opcode <= RETURN
        }

        fun isLoad(opcode: Int): Boolean {
            return opcode >= ILOAD && opcode <= ALOAD
        }

        fun isStore(opcode: Int): Boolean {
            return opcode >= ISTORE && opcode <= ASTORE
        }

        fun isPop(opcode: Int): Boolean {
            return opcode == POP || opcode == POP2
        }

        fun isDup(opcode: Int): Boolean {
            return opcode >= DUP && opcode <= DUP2_X2
        }

        fun isIf(opcode: Int): Boolean {
            // GOTO and JSR come right after IF_ACMPNE and are excluded, while IFNULL and IFNONNULL
            // are numbered apart, hence the separate tests.
            return (opcode >= IFEQ && opcode <= IF_ACMPNE) || opcode == IFNULL
                    || opcode == IFNONNULL
        }
    }
}
