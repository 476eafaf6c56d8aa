/*
 * Scans ASM class nodes marked with the SimpleAop annotation and turns their annotated fields and
 * methods into AOP info entries on the shared context. init must run before parse, because parse
 * reads context for every marked class. Fields are analysed before methods because each
 * constructor is handed to the field entries of the same class that were already stored. Each
 * annotation is sent to a parser chosen by its descriptor, and annotations with no parser are
 * ignored.
 */
package com.bellelor.simpleaop.manager

import com.bellelor.simpleaop.api.annotations.Field
import com.bellelor.simpleaop.api.annotations.ImplementInterface
import com.bellelor.simpleaop.api.annotations.Insert
import com.bellelor.simpleaop.api.annotations.MatchRule
import com.bellelor.simpleaop.api.annotations.Proxy
import com.bellelor.simpleaop.api.annotations.SimpleAop
import com.bellelor.simpleaop.api.annotations.TargetClass
import com.bellelor.simpleaop.context.SimpleAopContext
import com.bellelor.simpleaop.exception.SimpleAopException
import com.bellelor.simpleaop.model.AopFieldInfo
import com.bellelor.simpleaop.model.AopInfo
import com.bellelor.simpleaop.model.AopMethodInfo
import com.bellelor.simpleaop.parser.FieldParser
import com.bellelor.simpleaop.parser.IAnnotationParser
import com.bellelor.simpleaop.parser.ImplementInterfaceParser
import com.bellelor.simpleaop.parser.InsertParser
import com.bellelor.simpleaop.parser.MatchRuleParser
import com.bellelor.simpleaop.parser.ProxyParser
import com.bellelor.simpleaop.parser.TargetClassParser
import com.bellelor.simpleaop.parser.data.IAnnotationMeta
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.MethodNode

object AnnotationParserManager {

    /**
     * Set by init; reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var context: SimpleAopContext

    /**
     * Stored in JVM descriptor form (L...;) so it can be compared directly with
     * AnnotationNode.desc.
     */
    private val simpleAopTypeDesc: String = Type.getDescriptor(SimpleAop::class.java)
    /**
     * Keyed by annotation descriptor; one parser instance per annotation type is reused for every
     * class parsed.
     */
    private val parserMap: Map<String, IAnnotationParser> = mapOf(
        Type.getDescriptor(TargetClass::class.java) to TargetClassParser(),
        Type.getDescriptor(Insert::class.java) to InsertParser(),
        Type.getDescriptor(ImplementInterface::class.java) to ImplementInterfaceParser(),
        Type.getDescriptor(Field::class.java) to FieldParser(),
        Type.getDescriptor(Proxy::class.java) to ProxyParser(),
        Type.getDescriptor(MatchRule::class.java) to MatchRuleParser()
    )

    fun init(context: SimpleAopContext) {
        this.context = context
    }

    /**
     * Only visible (runtime-retained) class annotations are checked; a class with no such list, or
     * without SimpleAop in it, is skipped.
     */
    fun parse(node: ClassNode) {
        node.visibleAnnotations?.let { annotationNodes ->
            annotationNodes.find { it.desc == simpleAopTypeDesc } ?: return
            context.addSimpleAopClass(node.name)

            // Must stay before analyseMethodNodes, which looks up the field entries that this step
            // adds.
            analyseFieldNodes(node)

            analyseMethodNodes(node)
        }
    }

    private fun analyseFieldNodes(node: ClassNode) {
        val aopFieldInfos = mutableListOf<AopInfo>()
        node.fields?.forEach { fieldNode ->
            val fieldAnnotationMetas = mutableListOf<IAnnotationMeta>()
            fieldNode.visibleAnnotations?.forEach {
                val annotationMeta = parseAnnotation(node, fieldNode, null, it)
                annotationMeta?.let {
                    fieldAnnotationMetas.add(annotationMeta)
                }
            }
            if (fieldAnnotationMetas.isNotEmpty()) {
                // A static field is rejected only when it carries at least one recognised
                // annotation; unannotated static fields pass.
                if ((fieldNode.access and Opcodes.ACC_STATIC) != 0) {
                    throw SimpleAopException("[ @Field ] 暂不支持静态成员变量", node.name, fieldNode.name)
                }
                aopFieldInfos.add(
                    AopFieldInfo(
                        context,
                        node.name,
                        fieldNode,
                        fieldAnnotationMetas
                    )
                )
            }
        }
        // Added in one batch after every field is processed, so the constructor lookup sees all
        // field entries of this class.
        context.aopInfoList.addAll(aopFieldInfos)
    }

    private fun analyseMethodNodes(node: ClassNode) {
        val aopMethodInfos = mutableListOf<AopInfo>()
        // aopInfoList holds entries from every class parsed so far, hence the filter on
        // sourceClassName; with two constructors, setInitMethodNode is called twice per field
        // entry.
        node.methods?.forEach { methodNode ->
            if (methodNode.name == "<init>") {
                // find initMethodNode for field
                context.aopInfoList.filterIsInstance<AopFieldInfo>()
                    .filter { aopFieldInfo -> aopFieldInfo.sourceClassName == node.name }
                    .forEach { aopFieldInfo -> aopFieldInfo.setInitMethodNode(methodNode) }
            }
            val methodAnnotationMetas = mutableListOf<IAnnotationMeta>()
            methodNode.visibleAnnotations?.forEach {
                val annotationMeta = parseAnnotation(node, null, methodNode, it)
                annotationMeta?.let { methodAnnotationMetas.add(annotationMeta) }
            }
            // A constructor can also become a method entry here if it carries a recognised
            // annotation.
            if (methodAnnotationMetas.isNotEmpty()) {
                aopMethodInfos.add(
                    AopMethodInfo(context, node.name, methodNode, methodAnnotationMetas)
                )
            }
        }
        context.aopInfoList.addAll(aopMethodInfos)
    }

    private fun parseAnnotation(
        classNode: ClassNode,
        fieldNode: FieldNode?,
        methodNode: MethodNode?,
        annotationNode: AnnotationNode
    ): IAnnotationMeta? {
        // Gives null both for annotations with no parser and when a parser returns null; callers
        // drop either case.
        val parser = parserMap[annotationNode.desc]
        return parser?.parse(classNode, fieldNode, methodNode, annotationNode)
    }
}
