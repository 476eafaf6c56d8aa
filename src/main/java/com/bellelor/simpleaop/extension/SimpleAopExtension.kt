/*
 * Defines the simpleAop configuration block, which holds a white list of rule strings and turns
 * each one into a RuleMatcher on request.
 */
package com.bellelor.simpleaop.extension

import com.bellelor.simpleaop.IRuleMatcher
import com.bellelor.simpleaop.RuleMatcher
import com.ss.android.ugc.bytex.common.BaseExtension

open class SimpleAopExtension : BaseExtension() {

    var whiteList: List<String> = emptyList()

    /**
     * A new list is built on every call, so an empty white list gives an empty list.
     */
    fun getWhiteListRuleMatcher(): List<IRuleMatcher> {
        val result = mutableListOf<IRuleMatcher>()
        for (rule in whiteList) {
            result.add(RuleMatcher(rule))
        }
        return result
    }

    override fun getName() = "simpleAop"
}
