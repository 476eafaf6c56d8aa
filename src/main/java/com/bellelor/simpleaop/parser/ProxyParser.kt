/*
 * Turns a @Proxy annotation on a method into a ProxyMeta holding the annotated class's name, the
 * target class in internal form, the target method name and the annotated method node. parse first
 * checks the annotated method, so a rejected method throws SimpleAopException before any attribute
 * is read; it then reads className and methodName from the annotation's alternating name/value
 * list.
 */
package com.bellelor.simpleaop.parser

import com.bellelor.simpleaop.api.Method
import com.bellelor.simpleaop.api.This
import com.bellelor.simpleaop.api.annotations.Proxy
import com.bellelor.simpleaop.exception.SimpleAopException
import com.bellelor.simpleaop.parser.data.IAnnotationMeta
import com.bellelor.simpleaop.parser.data.ProxyMeta
import com.bellelor.simpleaop.utils.BOUtil
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode

class ProxyParser : IAnnotationParser {

    private val proxyDesc = Type.getDescriptor(Proxy::class.java)

    override fun parse(
        classNode: ClassNode,
        fieldNode: FieldNode?,
        methodNode: MethodNode?,
        annotationNode: AnnotationNode
    ): IAnnotationMeta {
        //检查函数使用API规范
        if (methodNode != null) {
            // The rule check runs before parsing so a misused annotation stops the build with the
            // class and method names in the exception.
            supportApiCheck(classNode, methodNode)
        }
        var className = ""
        var methodName = ""
        for (i in annotationNode.values.indices step 2) {
            when (annotationNode.values[i]) {
                "className" -> className = annotationNode.values[i + 1].toString()
                "methodName" -> methodName = annotationNode.values[i + 1].toString()
            }
        }
        // Only className gets dots turned into slashes; methodName is stored as written, and a
        // null methodNode throws NullPointerException here.
        return ProxyMeta(classNode.name, className.replace(".", "/"), methodName, methodNode!!)
    }

    private fun supportApiCheck(classNode: ClassNode, methodNode: MethodNode) {
        // The method is rejected unless both BOUtil checks on its access flags pass, for example a
        // public method that is not static fails.
        if (!BOUtil.isStaticMethod(methodNode.access) || !BOUtil.isPublicMethod(methodNode.access)) {
            throw SimpleAopException(
                "[ @Proxy ] 只可在 public static 函数上使用",
                classNode.name,
                methodNode.name ?: ""
            )
        }
        // Every instruction is scanned; any call whose owner is This.CLASS_NAME or
        // Method.CLASS_NAME aborts parsing.
        methodNode.instructions.forEach {
            if (it is MethodInsnNode) {
                if (it.owner == Method.CLASS_NAME || it.owner == This.CLASS_NAME) {
                    throw SimpleAopException(
                        "使用 [ @Proxy ] 的函数中暂不支持调用 [ This ] 和 [ Method ] 中的函数",
                        classNode.name,
                        methodNode.name
                    )
                }
            }
        }
    }

    override fun accept(annotationNode: AnnotationNode) = (annotationNode.desc == proxyDesc)

}
