/*
 * Holds the instruction list and local variables that a task chain produces.
 */
package com.bellelor.simpleaop.transform.task.data

import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.LocalVariableNode

data class Response(
    var insnList: InsnList,
    var localVariables: List<LocalVariableNode>,
)
