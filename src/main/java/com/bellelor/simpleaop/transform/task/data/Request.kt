/*
 * Carries the class, field and method data that the chain tasks read; destInsnList and
 * destLocalVariables are var, so they can be reassigned as the request moves along the chain.
 */
package com.bellelor.simpleaop.transform.task.data

import com.bellelor.simpleaop.context.SimpleAopContext
import com.bellelor.simpleaop.model.FieldInfo
import com.bellelor.simpleaop.transform.data.TransformInfo
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.LocalVariableNode

data class Request(
    val context: SimpleAopContext,
    val className:String,
    val superClassName: String,
    val allFields: List<FieldInfo>,
    val transformInfo: TransformInfo,
    var destInsnList: InsnList,
    var destLocalVariables: List<LocalVariableNode>,
    val newCreate:Boolean
)
