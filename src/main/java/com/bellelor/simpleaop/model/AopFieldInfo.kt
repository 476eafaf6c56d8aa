/*
 * Describes one field declared in an aspect class that is to be inserted into target classes. The
 * constructor picks its FieldMeta and MatchRuleMeta from the annotation metas. setInitMethodNode
 * must be called before toTransformInfo. toTransformInfo resolves the field scope against
 * context.classGraph into target class names and wraps them, with the field and init method, in an
 * InsertFieldTransformInfo. Without any FieldMeta, toTransformInfo throws because fieldMeta is
 * lateinit.
 */
package com.bellelor.simpleaop.model

import com.bellelor.simpleaop.api.annotations.ClassScope
import com.bellelor.simpleaop.context.SimpleAopContext
import com.bellelor.simpleaop.parser.data.FieldMeta
import com.bellelor.simpleaop.parser.data.IAnnotationMeta
import com.bellelor.simpleaop.parser.data.MatchRuleMeta
import com.bellelor.simpleaop.transform.data.InsertFieldTransformInfo
import com.bellelor.simpleaop.transform.data.TransformInfo
import com.ss.android.ugc.bytex.common.graph.ClassNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.MethodNode

class AopFieldInfo(
    context: SimpleAopContext,
    val sourceClassName: String,
    val fieldNode: FieldNode,
    metas: List<IAnnotationMeta>
) : AopInfo(context, metas) {
    private var matchRuleMeta: MatchRuleMeta? = null
    private lateinit var fieldMeta: FieldMeta
    private lateinit var initMethodNode: MethodNode

    init {
        // The first FieldMeta wins; the last MatchRuleMeta wins
        for (meta in metas) {
            if (meta is FieldMeta) {
                if (!::fieldMeta.isInitialized) {
                    fieldMeta = meta
                }
            } else if (meta is MatchRuleMeta) {
                matchRuleMeta = meta
            }
        }
    }

    fun setInitMethodNode(methodNode: MethodNode) {
        initMethodNode = methodNode
    }

    override fun toTransformInfo(): TransformInfo {
        val classes = when (fieldMeta.scope) {
            // Only the class named in the annotation.
            ClassScope.SELF -> listOf(fieldMeta.className)
            ClassScope.DIRECT -> {
                // Direct children only; a class absent from the graph, or not a ClassNode, gives
                // no targets.
                val classNode = context.classGraph.get(fieldMeta.className) as? ClassNode
                classNode?.children?.map { it.entity.name } ?: emptyList()
            }

            // Only the bottom of the hierarchy: if A has children B and C, and B has child D, the
            // targets are D and C.
            ClassScope.LEAF -> {
                val currentClassNode = context.classGraph.get(fieldMeta.className) as? ClassNode
                if (currentClassNode == null) {
                    emptyList()
                } else {
                    findLeafNode(currentClassNode, mutableListOf()).map { it.entity.name }
                }
            }

            // Every class that childrenOf returns for the named class.
            ClassScope.ALL -> context.classGraph.childrenOf(fieldMeta.className)
                .map { it.entity.name }
        }
        return InsertFieldTransformInfo(
            classes,
            sourceClassName,
            fieldMeta.className,
            fieldNode,
            initMethodNode
        ).apply {
            // A null matchRuleMeta is passed on as is when no rule annotation was present.
            initRuleMatcher(matchRuleMeta)
        }
    }

    // Collects the classes without subclasses below the given node
    private fun findLeafNode(node: ClassNode, nodes: MutableList<ClassNode>): MutableList<ClassNode> {
        val children = node.children
        // If the starting node has no children, it is its own only leaf.
        if (children.isEmpty()) {
            nodes.add(node)
        } else {
            children.forEach { findLeafNode(it, nodes) }
        }
        return nodes
    }
}
