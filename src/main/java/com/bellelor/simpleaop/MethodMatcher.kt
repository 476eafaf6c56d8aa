/*
 * Matches a method by its exact name only, because the descriptor check accepts anything; a null
 * name or descriptor is compared as an empty string.
 */
package com.bellelor.simpleaop

/**
 * 方法匹配
 *
 */
internal class MethodMatcher(rule:String) : IRuleMatcher {

    private val methodNameMatcher: StringMatcher = StringMatcher.StringEqualsMatcher(rule)

    private val methodDescMatcher: StringMatcher = StringMatcher.StringAllMatcher

    override fun match(owner: String, name: String?, desc: String?): Boolean {
        if(!methodNameMatcher.match(name ?: "")){
            return false
        }
        if(!methodDescMatcher.match(desc ?: "")){
            return false
        }
        return true
    }
}
