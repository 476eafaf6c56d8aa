/*
 * Turns an @ImplementInterface annotation into an ImplementInterfaceMeta with the interface's
 * internal name and its InterfaceScope. accept picks the annotation by descriptor; parse reads the
 * name/value pairs and does not use the class, field or method nodes.
 */
package com.bellelor.simpleaop.parser

import com.bellelor.simpleaop.api.annotations.ImplementInterface
import com.bellelor.simpleaop.api.annotations.InterfaceScope
import com.bellelor.simpleaop.parser.data.IAnnotationMeta
import com.bellelor.simpleaop.parser.data.ImplementInterfaceMeta
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.MethodNode

class ImplementInterfaceParser : IAnnotationParser {

    private val implementInterfaceDesc = Type.getDescriptor(ImplementInterface::class.java)
    private val interfaceScopeDesc = Type.getDescriptor(InterfaceScope::class.java)

    override fun parse(
        classNode: ClassNode,
        fieldNode: FieldNode?,
        methodNode: MethodNode?,
        annotationNode: AnnotationNode
    ): IAnnotationMeta {
        // When an attribute is absent these defaults are kept: an empty interface name and
        // InterfaceScope.DIRECT.
        var interfaceName = ""
        var interfaceScope = InterfaceScope.DIRECT
        for (i in annotationNode.values.indices step 2) {
            // Names sit at even indices; interfaceName is turned from dotted to internal form, so
            // "a.b.Foo" becomes "a/b/Foo".
            when (annotationNode.values[i]) {
                "interfaceName" -> interfaceName =
                    annotationNode.values[i + 1].toString().replace(".", "/")
                "interfaceScope" -> {
                    // The enum value arrives as a descriptor/constant-name pair; a pair for some
                    // other enum leaves the scope at DIRECT.
                    val objects = annotationNode.values[i + 1] as? Array<*>
                    if (interfaceScopeDesc == objects?.get(0)) {
                        interfaceScope = InterfaceScope.valueOf(objects!![1].toString())
                    }
                }
            }
        }
        return ImplementInterfaceMeta(interfaceName, interfaceScope)
    }

    override fun accept(annotationNode: AnnotationNode) =
        (implementInterfaceDesc == annotationNode.desc)
}
