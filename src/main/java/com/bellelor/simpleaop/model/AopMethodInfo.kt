/*
 * Interprets the annotation metas gathered for one method and turns them into a transform
 * description. The init block keeps one meta of each kind and picks insert or proxy processing,
 * rejecting an insert that has neither a target class nor an implemented interface.
 * toTransformInfo then builds the matching TransformInfo: for insert it resolves target class
 * names through the shared class graph in the context, and for proxy it copies the proxy meta's
 * names. Both paths first check how the hook method uses @OriginObject, and both end by attaching
 * the optional match rule.
 */
package com.bellelor.simpleaop.model

import com.bellelor.simpleaop.api.annotations.ClassScope
import com.bellelor.simpleaop.api.annotations.InterfaceScope
import com.bellelor.simpleaop.api.annotations.OriginObject
import com.bellelor.simpleaop.context.SimpleAopContext
import com.bellelor.simpleaop.exception.SimpleAopException
import com.bellelor.simpleaop.parser.data.IAnnotationMeta
import com.bellelor.simpleaop.parser.data.ImplementInterfaceMeta
import com.bellelor.simpleaop.parser.data.InsertMeta
import com.bellelor.simpleaop.parser.data.MatchRuleMeta
import com.bellelor.simpleaop.parser.data.ProxyMeta
import com.bellelor.simpleaop.parser.data.TargetClassMeta
import com.bellelor.simpleaop.transform.data.InsertMethodTransformInfo
import com.bellelor.simpleaop.transform.data.ProxyTransformInfo
import com.bellelor.simpleaop.transform.data.TransformInfo
import com.ss.android.ugc.bytex.common.graph.ClassNode
import org.objectweb.asm.Type
import org.objectweb.asm.tree.MethodNode

class AopMethodInfo(context: SimpleAopContext, containerClassName: String, val methodNode: MethodNode, metas: List<IAnnotationMeta>) : AopInfo(context, metas) {

    /**
     * Set in init only when an InsertMeta or ProxyMeta exists; toTransformInfo needs one of them,
     * because reading an unset lateinit property throws.
     */
    private lateinit var methodProcessType: MethodProcessType

    private var matchRuleMeta: MatchRuleMeta? = null

    private var targetClassMeta: TargetClassMeta? = null

    private var implementInterfaceMeta: ImplementInterfaceMeta? = null

    private var insertMeta: InsertMeta? = null

    private var proxyMeta: ProxyMeta? = null

    /**
     * ASM descriptor of the OriginObject annotation, compared with each parameter annotation's
     * desc in usedOriginObject.
     */
    private val originObjectDesc = Type.getDescriptor(OriginObject::class.java)

    init {
        // The first meta of each kind wins and later duplicates are ignored, except MatchRuleMeta,
        // where the last one wins.
        metas.forEach {
            when (it) {
                is TargetClassMeta -> {
                    if (targetClassMeta == null) {
                        targetClassMeta = it
                    }
                }
                is InsertMeta -> {
                    if (insertMeta == null) {
                        insertMeta = it
                    }
                }
                is ImplementInterfaceMeta -> {
                    if (implementInterfaceMeta == null) {
                        implementInterfaceMeta = it
                    }
                }
                is ProxyMeta -> {
                    if (proxyMeta == null) {
                        proxyMeta = it
                    }
                }
                is MatchRuleMeta -> {
                    matchRuleMeta = it
                }
            }
        }
        when {
            // Insert is checked before proxy, so a method carrying both metas is processed as
            // INSERT.
            insertMeta != null -> {
                // An insert must know where to go, either through a target class or through an
                // interface whose implementors are the targets.
                if (targetClassMeta == null && implementInterfaceMeta == null) {
                    throw SimpleAopException("[ @Insert ] 必须配合 [ @TargetClass ] 或者 [ @ImplementInterface ] 使用", containerClassName, methodNode.name)
                }
                methodProcessType = MethodProcessType.INSERT
            }
            proxyMeta != null -> {
                methodProcessType = MethodProcessType.PROXY
            }
        }
    }

    override fun toTransformInfo(): TransformInfo {
        val info = when (methodProcessType) {
            MethodProcessType.INSERT -> {
                usedOriginObject(MethodProcessType.INSERT, insertMeta!!.sourceClassName, insertMeta!!.methodNode)
                // A target class takes precedence over an interface; the init check guarantees at
                // least one is set, so the !! on the interface branch holds.
                val targetClassList = if (targetClassMeta != null) {
                    when (targetClassMeta!!.scope) {
                        ClassScope.SELF -> listOf(targetClassMeta!!.className)
                        ClassScope.DIRECT -> {
                            // DIRECT yields only the immediate children's names; a lookup that is
                            // not a ClassNode, or null children, gives an empty list.
                            context.classGraph[targetClassMeta!!.className].run {
                                when (this) {
                                    is ClassNode -> {
                                        children?.map {
                                            it.entity.name
                                        } ?: listOf()
                                    }
                                    else -> {
                                        listOf()
                                    }
                                }
                            }
                        }
                        ClassScope.ALL -> {
                            // ALL takes every class the graph reports through childrenOf, not only
                            // direct children.
                            context.classGraph.childrenOf(targetClassMeta!!.className).map {
                                it.entity.name
                            }
                        }
                        ClassScope.LEAF -> {
                            // LEAF keeps the descendants that have no children; a target with no
                            // children counts as its own leaf.
                            val leafNodes = context.classGraph[targetClassMeta!!.className].run {
                                when (this) {
                                    is ClassNode -> {
                                        findLeafNode(this, arrayListOf())
                                    }
                                    else -> {
                                        listOf()
                                    }
                                }
                            }
                            leafNodes.map {
                                it.entity.name
                            }
                        }
                    }
                } else {
                    when (implementInterfaceMeta!!.scope) {
                        InterfaceScope.DIRECT -> {
                            // Every class the graph lists as implementing the interface becomes a
                            // target.
                            context.classGraph.implementsOf(implementInterfaceMeta!!.interfaceName).map {
                                it.entity.name
                            }
                        }
                    }
                }
                InsertMethodTransformInfo(targetClassList, insertMeta!!.sourceClassName, insertMeta!!.hookMethodName, insertMeta!!.methodNode, insertMeta!!.mayCreate)
            }
            MethodProcessType.PROXY -> {
                // For a proxy, the flag records whether the hook's first parameter receives the
                // original object.
                val used = usedOriginObject(MethodProcessType.PROXY, proxyMeta!!.sourceClassName, proxyMeta!!.methodNode)
                ProxyTransformInfo(proxyMeta!!.sourceClassName, proxyMeta!!.proxyClassName, proxyMeta!!.proxyMethodName, proxyMeta!!.methodNode, used)
            }
        }
        // Applied to both kinds of result; matchRuleMeta stays null when no rule meta was given.
        info.initRuleMatcher(matchRuleMeta)
        return info
    }

    /**
     * Depth-first walk that appends childless nodes to the shared list. Example: A has children B
     * and C, and B has child D, so the result is [D, C].
     */
    private fun findLeafNode(node: ClassNode, nodes: MutableList<ClassNode>): MutableList<ClassNode> {
        if (node.children.isEmpty()) {
            nodes.add(node)
        } else {
            node.children.forEach {
                findLeafNode(it, nodes)
            }
        }
        return nodes
    }

    private fun usedOriginObject(methodProcessType: MethodProcessType, sourceClassName: String, methodNode: MethodNode): Boolean {
        // 是否使用 OriginObject
        var originObjectIndex = -1
        // The array is null when no parameter has visible annotations; if several parameters
        // match, the last index is kept.
        methodNode.visibleParameterAnnotations?.forEachIndexed { index, annotations ->
            if (annotations != null && annotations.any { annotationNode ->
                        annotationNode.desc == originObjectDesc
                    }) {
                originObjectIndex = index
            }
        }
        when (methodProcessType) {
            MethodProcessType.PROXY -> {
                // A proxy allows it only on parameter 0: an index of 0 passes and returns true,
                // while an index of 2 throws.
                if (originObjectIndex > 0) {
                    throw SimpleAopException("[ @OriginObject ] 只能在第一个参数上使用", sourceClassName, methodNode.name)
                }
            }
            else -> {
                // Any use with insert throws, so an insert call always returns false.
                if (originObjectIndex >= 0) {
                    throw SimpleAopException("[ @OriginObject ] 仅支持配合 [ @Proxy ] 使用", sourceClassName, methodNode.name)
                }
            }
        }

        return originObjectIndex != -1
    }
}
