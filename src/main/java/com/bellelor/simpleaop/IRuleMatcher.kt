/*
 * Declares a single check on a class owner, with an optional method name and descriptor.
 */
package com.bellelor.simpleaop

/**
 * 匹配规则
 *
 */
interface IRuleMatcher {
    fun match(owner: String, name: String? = null, desc: String? = null): Boolean
}
