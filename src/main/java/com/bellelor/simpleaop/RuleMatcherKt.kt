@file:JvmName("RuleMatcherKt")

package com.bellelor.simpleaop

/**
 * Manual check: an exact class and method match, then a class prefix match.
 */
fun main() {
    val ruleMatcher = RuleMatcher("com/bellelor/simpleaop/demo/ThirdActivity\$InnerClass#testFunction")
    println(ruleMatcher.match("com/bellelor/simpleaop/demo/ThirdActivity\$InnerClass","testFunction"))

    val ruleMatcher2 = RuleMatcher("com/bellelor/simpleaop/demo.*")
    println(ruleMatcher2.match("com/bellelor/simpleaop/demo/MainActivity"))
}
