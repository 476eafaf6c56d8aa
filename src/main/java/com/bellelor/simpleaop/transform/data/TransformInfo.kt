/*
 * Base for the transform descriptions. It holds the target classes, source class and destination
 * method name, plus rule matchers that needHandle checks. initRuleMatcher replaces both matcher
 * lists from match metadata and does nothing on null.
 */
package com.bellelor.simpleaop.transform.data

import com.bellelor.simpleaop.IRuleMatcher
import com.bellelor.simpleaop.RuleMatcher
import com.bellelor.simpleaop.parser.data.MatchRuleMeta

abstract class TransformInfo (
    val classes: List<String>,
    val sourceClassName: String,
    val destMethodName: String
){
    protected var constraintListMatchers = listOf<IRuleMatcher>()
    protected var whiteListMatchers = listOf<IRuleMatcher>()

    fun initRuleMatcher(matchRuleMeta: MatchRuleMeta?) {
        matchRuleMeta?.let {
            constraintListMatchers = it.constraintList.map { m ->RuleMatcher(m) }
            whiteListMatchers = it.whiteList.map { m -> RuleMatcher(m) }
        }
    }

    /**
     * An owner passes if any constraint matcher matches it and no white-list matcher does. Empty
     * lists impose nothing, so with no metadata this always returns true.
     */
    fun needHandle(owner: String, name: String? = null, desc: String? = null): Boolean {
        return (constraintListMatchers.isEmpty()
                    || constraintListMatchers.any { m -> m.match(owner, name, desc) })
            && (whiteListMatchers.isEmpty()
                    || whiteListMatchers.all { m -> !m.match(owner, name, desc)})
    }
}
