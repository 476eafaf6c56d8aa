/*
 * Turns a @TargetClass annotation into a TargetClassMeta holding the target class's internal name
 * and its ClassScope. accept picks the annotation by descriptor, and parse reads the name/value
 * pairs without using the field or method nodes.
 */
package com.bellelor.simpleaop.parser

import com.bellelor.simpleaop.api.annotations.ClassScope
import com.bellelor.simpleaop.api.annotations.TargetClass
import com.bellelor.simpleaop.parser.data.IAnnotationMeta
import com.bellelor.simpleaop.parser.data.TargetClassMeta
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.MethodNode

class TargetClassParser : IAnnotationParser {

    private val targetClassDesc = Type.getDescriptor(TargetClass::class.java)
    private val classScopeDesc = Type.getDescriptor(ClassScope::class.java)

    override fun parse(
        classNode: ClassNode,
        fieldNode: FieldNode?,
        methodNode: MethodNode?,
        annotationNode: AnnotationNode
    ): IAnnotationMeta {
        // An absent attribute leaves an empty class name and ClassScope.SELF in the result.
        var className = ""
        var classScope = ClassScope.SELF
        // Each name is at i and its value at i + 1; className is changed from dotted to internal
        // form, so "a.b.Foo" becomes "a/b/Foo".
        for (i in annotationNode.values.indices step 2) {
            when (annotationNode.values[i]) {
                "className" -> className = annotationNode.values[i + 1].toString().replace(".", "/")
                "scope" -> {
                    // An enum value is a two-element array of descriptor and constant name;
                    // valueOf throws IllegalArgumentException on a name ClassScope lacks.
                    val objects = annotationNode.values[i + 1] as? Array<*>
                    if (classScopeDesc == objects?.get(0)) {
                        classScope = ClassScope.valueOf(objects!![1].toString())
                    }
                }
            }
        }
        return TargetClassMeta(className, classScope)
    }

    override fun accept(annotationNode: AnnotationNode) =
        (targetClassDesc == annotationNode.desc)
}
