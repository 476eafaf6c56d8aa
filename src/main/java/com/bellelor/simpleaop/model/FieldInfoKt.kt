@file:JvmName("FieldInfoKt")

package com.bellelor.simpleaop.model

import org.objectweb.asm.tree.FieldNode

/**
 * Copies the five FieldNode attributes in constructor order, so later edits to the node are not
 * reflected.
 */
fun FieldNode.toFieldInfo() = FieldInfo(access, name, desc, signature, value)
