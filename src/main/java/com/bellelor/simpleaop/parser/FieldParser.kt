/*
 * Turns a @Field annotation read by ASM into a FieldMeta holding the target class in
 * slash-separated internal form and a ClassScope. accept picks the annotation by its descriptor,
 * and parse walks the annotation's name/value pairs without using the class, field or method
 * nodes.
 */
package com.bellelor.simpleaop.parser

import com.bellelor.simpleaop.api.annotations.ClassScope
import com.bellelor.simpleaop.api.annotations.Field
import com.bellelor.simpleaop.parser.data.FieldMeta
import com.bellelor.simpleaop.parser.data.IAnnotationMeta
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.MethodNode

class FieldParser : IAnnotationParser {

    private val fieldDesc = Type.getDescriptor(Field::class.java)
    private val classScopeDesc = Type.getDescriptor(ClassScope::class.java)

    override fun parse(
        classNode: ClassNode,
        fieldNode: FieldNode?,
        methodNode: MethodNode?,
        annotationNode: AnnotationNode
    ): IAnnotationMeta {
        // These defaults reach the FieldMeta when an attribute is absent: an empty class name and
        // ClassScope.SELF.
        var className = ""
        var classScope = ClassScope.SELF
        // ASM stores values as alternating name and value, so stepping by 2 puts each name at i
        // and its value at i + 1.
        for (i in annotationNode.values.indices step 2) {
            when (annotationNode.values[i]) {
                "className" -> className = annotationNode.values[i + 1].toString().replace(".", "/")
                "scope" -> {
                    // ASM gives an enum value as a two-element array of the enum's descriptor and
                    // the constant's name, so the scope is only set when that descriptor is
                    // ClassScope's.
                    val objects = annotationNode.values[i + 1] as? Array<*>
                    if (classScopeDesc == objects?.get(0)) {
                        // valueOf throws IllegalArgumentException if the name matches no
                        // ClassScope constant.
                        classScope = ClassScope.valueOf(objects!![1].toString())
                    }
                }
            }
        }
        return FieldMeta(className, classScope)
    }

    override fun accept(annotationNode: AnnotationNode) =
        (fieldDesc == annotationNode.desc)
}
