/*
 * Copies a FieldNode's access flags, name, descriptor, signature and constant value into a data
 * class.
 */
package com.bellelor.simpleaop.model

import org.objectweb.asm.tree.FieldNode

data class FieldInfo(
        val access: Int,
        val name: String?,
        val desc: String?,
        val signature: String?,
        val value: Any?
)

fun FieldNode.toFieldInfo() = FieldInfo(access, name, desc, signature, value)
