/*
 * Maps between JVM primitive descriptors, their wrapper classes and the wrapper methods used for
 * boxing and unboxing, for code that generates bytecode. Primitive-keyed lookups take descriptors
 * such as I; wrapper-keyed lookups take internal names such as java/lang/Integer, not the
 * Ljava/lang/Integer; form.
 */
package com.bellelor.simpleaop.utils

import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.Opcodes.DLOAD
import org.objectweb.asm.Opcodes.FLOAD
import org.objectweb.asm.Opcodes.ILOAD
import org.objectweb.asm.Opcodes.LLOAD

/**
 * 基本类型转换
 */
object BoxUtil {

    /**
     * Keys are exactly the eight primitive descriptors, so V and every object or array descriptor
     * are absent.
     */
    private val boxMap =
            mapOf(
                "Z" to "java/lang/Boolean",
                "C" to "java/lang/Character",
                "B" to "java/lang/Byte",
                "S" to "java/lang/Short",
                "I" to "java/lang/Integer",
                "F" to "java/lang/Float",
                "J" to "java/lang/Long",
                "D" to "java/lang/Double"
            )

    /**
     * Keyed by internal class name, so isBox("java/lang/Integer") is true but
     * isBox("Ljava/lang/Integer;") is false.
     */
    private val unBoxMap =
            mapOf(
                "java/lang/Boolean" to "Z",
                "java/lang/Character" to "C",
                "java/lang/Byte" to "B",
                "java/lang/Short" to "S",
                "java/lang/Integer" to "I",
                "java/lang/Float" to "F",
                "java/lang/Long" to "J",
                "java/lang/Double" to "D"
            )

    private val unBoxMethodMap =
            mapOf(
                "java/lang/Boolean" to "booleanValue",
                "java/lang/Character" to "charValue",
                "java/lang/Byte" to "byteValue",
                "java/lang/Short" to "shortValue",
                "java/lang/Integer" to "intValue",
                "java/lang/Float" to "floatValue",
                "java/lang/Long" to "longValue",
                "java/lang/Double" to "doubleValue"
            )

    private val boxMethodDesc = mapOf(
            "java/lang/Boolean" to "(Z)Ljava/lang/Boolean;",
            "java/lang/Character" to "(C)Ljava/lang/Character;",
            "java/lang/Byte" to "(B)Ljava/lang/Byte;",
            "java/lang/Short" to "(S)Ljava/lang/Short;",
            "java/lang/Integer" to "(I)Ljava/lang/Integer;",
            "java/lang/Float" to "(F)Ljava/lang/Float;",
            "java/lang/Long" to "(J)Ljava/lang/Long;",
            "java/lang/Double" to "(D)Ljava/lang/Double;"
    )

    /**
     * Boolean, char, byte, short and int all load with ILOAD, since the JVM holds them as int
     * values in locals.
     */
    private val opcodes = mapOf(
            "Z" to ILOAD,
            "C" to ILOAD,
            "B" to ILOAD,
            "S" to ILOAD,
            "I" to ILOAD,
            "F" to FLOAD,
            "J" to LLOAD,
            "D" to DLOAD
    )

    fun isBox(desc: String) = unBoxMap.containsKey(desc)

    fun getOpcode(desc: String): Int {
        // Any descriptor not in the table, e.g. Ljava/lang/String; or [I, falls back to ALOAD.
        return opcodes[desc] ?: ALOAD
    }

    fun getBoxClassDesc(desc: String): String {
        // The !! throws NullPointerException for a key outside the map, such as V, so callers
        // check isBaseType first.
        return boxMap[desc]!!
    }

    fun getUnBoxMethod(desc: String): String {
        return unBoxMethodMap[desc]!!
    }

    /**
     * Expects the wrapper class name that getBoxClassDesc returns, e.g. java/lang/Long gives
     * (J)Ljava/lang/Long;.
     */
    fun getBoxMethodDesc(classDesc: String): String {
        return boxMethodDesc[classDesc]!!
    }

    fun isBaseType(desc: String) = boxMap.containsKey(desc)
}
