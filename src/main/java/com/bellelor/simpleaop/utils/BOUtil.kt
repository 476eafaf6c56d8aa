/*
 * Tests single ASM access flags on a method's access bitmask; each check masks out one bit and
 * compares it with the flag, so other bits set alongside it don't change the result.
 */
package com.bellelor.simpleaop.utils

import org.objectweb.asm.Opcodes.ACC_ABSTRACT
import org.objectweb.asm.Opcodes.ACC_NATIVE
import org.objectweb.asm.Opcodes.ACC_PUBLIC
import org.objectweb.asm.Opcodes.ACC_STATIC

/**
 * Access标志判断
 *
 */
object BOUtil {

    fun isPublicMethod(access: Int) = access and ACC_PUBLIC == ACC_PUBLIC

    fun isStaticMethod(access: Int) = access and ACC_STATIC == ACC_STATIC

    /**
     * 是否抽象函数
     */
    fun isAbstractMethod(access: Int): Boolean = access and ACC_ABSTRACT == ACC_ABSTRACT

    /**
     * 是否native函数
     */
    fun isNativeMethod(access: Int): Boolean = access and ACC_NATIVE == ACC_NATIVE

}
