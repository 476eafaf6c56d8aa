/*
 * Turns an @Insert annotation on a method into an InsertMeta holding the annotated class's
 * internal name, the methodName attribute, the annotated method node and the mayCreate flag.
 */
package com.bellelor.simpleaop.parser

import com.bellelor.simpleaop.api.annotations.Insert
import com.bellelor.simpleaop.parser.data.IAnnotationMeta
import com.bellelor.simpleaop.parser.data.InsertMeta
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.MethodNode

class InsertParser : IAnnotationParser {

    private val insertDesc = Type.getDescriptor(Insert::class.java)

    override fun parse(
        classNode: ClassNode,
        fieldNode: FieldNode?,
        methodNode: MethodNode?,
        annotationNode: AnnotationNode
    ): IAnnotationMeta {
        var methodName = ""
        var mayCreate = false
        // methodName is kept as written, with no dot-to-slash change, and mayCreate stays false
        // when absent or not a Boolean.
        for (i in annotationNode.values.indices step 2) {
            when (annotationNode.values[i]) {
                "methodName" -> methodName = annotationNode.values[i + 1].toString()
                "mayCreate" -> mayCreate = annotationNode.values[i + 1] as? Boolean ?: false
            }
        }
        // Precondition: parse must get the annotated method; a null methodNode throws
        // NullPointerException here.
        return InsertMeta(classNode.name, methodName, methodNode!!, mayCreate)
    }

    override fun accept(annotationNode: AnnotationNode) = (insertDesc == annotationNode.desc)

}
