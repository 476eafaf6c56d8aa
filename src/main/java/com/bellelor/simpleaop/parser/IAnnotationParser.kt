/*
 * Contract for reading one ASM annotation: accept tells whether a parser handles it, and parse
 * turns it into an IAnnotationMeta, given the class and any field or method carrying it.
 */
package com.bellelor.simpleaop.parser

import com.bellelor.simpleaop.parser.data.IAnnotationMeta
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.MethodNode

interface IAnnotationParser {
    fun parse(
        classNode: ClassNode,
        fieldNode: FieldNode?,
        methodNode: MethodNode?,
        annotationNode: AnnotationNode
    ): IAnnotationMeta

    fun accept(annotationNode: AnnotationNode): Boolean
}
