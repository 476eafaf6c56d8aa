/*
 * Provides a closed set of string tests against a fixed identity: exact, prefix, suffix, or
 * accept-all.
 */
package com.bellelor.simpleaop

/**
 * 字符串匹配器
 *
 */
sealed class StringMatcher(val identity: String) {

    abstract fun match(value: String): Boolean

    class StringEqualsMatcher(identity: String) : StringMatcher(identity) {
        override fun match(value: String): Boolean = value == identity
    }

    class StringStartsEqualsMatcher(identity: String) : StringMatcher(identity) {
        override fun match(value: String): Boolean = value.startsWith(identity)
    }

    class StringEndsEqualsMatcher(identity: String) : StringMatcher(identity) {
        override fun match(value: String): Boolean = value.endsWith(identity)
    }

    /**
     * Accepts every value, including an empty one; its "*" identity is never read by match.
     */
    object StringAllMatcher : StringMatcher("*") {
        override fun match(value: String): Boolean = true
    }
}
