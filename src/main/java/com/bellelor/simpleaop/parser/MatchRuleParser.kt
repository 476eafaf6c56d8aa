/*
 * Turns a @MatchRule annotation that ASM has read into a MatchRuleMeta holding its constraint and
 * white-list rule strings. accept compares descriptors to decide whether parse should be given an
 * annotation.
 */
package com.bellelor.simpleaop.parser

import com.bellelor.simpleaop.api.annotations.MatchRule
import com.bellelor.simpleaop.parser.data.IAnnotationMeta
import com.bellelor.simpleaop.parser.data.MatchRuleMeta
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.MethodNode

class MatchRuleParser : IAnnotationParser {

    private val matchRuleDesc = Type.getDescriptor(MatchRule::class.java)

    override fun parse(
        classNode: ClassNode,
        fieldNode: FieldNode?,
        methodNode: MethodNode?,
        annotationNode: AnnotationNode
    ): IAnnotationMeta {
        // An omitted list stays empty; ASM hands an array element over as a list.
        var constraintList = listOf<String>()
        var whiteList = listOf<String>()
        val values = annotationNode.values ?: emptyList()
        // ASM stores values as alternating name and value, so stepping by two reads each member
        // name at i and its value at i + 1. When no member is set, values is null and both lists
        // stay empty.
        for (i in values.indices step 2) {
            // A value that is not a list gives an empty rule list instead of failing the cast.
            val rules = (values[i + 1] as? List<*>)?.map { it.toString() } ?: emptyList()
            when (values[i]) {
                "constraintList" -> constraintList = rules
                "whiteList" -> whiteList = rules
            }
        }
        return MatchRuleMeta(constraintList, whiteList)
    }

    /**
     * Matches by descriptor, such as "Lcom/bellelor/simpleaop/api/annotations/MatchRule;", not by
     * class object.
     */
    override fun accept(annotationNode: AnnotationNode) = (matchRuleDesc == annotationNode.desc)
}
