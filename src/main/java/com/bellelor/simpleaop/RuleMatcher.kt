/*
 * Builds a combined matcher from a rule of the form "class#method" and reports a match only when
 * every part agrees, so the class rule and the method rule must both pass.
 */
package com.bellelor.simpleaop

/**
 * 总匹配规则，会根据规则进行组合
 *
 */
class RuleMatcher(rule:String) : IRuleMatcher {

    private val allMatchers = mutableListOf<IRuleMatcher>()

    init {
        // The class part is always added; the method part is added only if a '#' is present, and
        // any text after a second '#' is ignored, e.g. "com.a.*" alone matches any owner under
        // "com/a/".
        val splits = rule.trim().split("#")
        allMatchers.add(ClassMatcher(splits[0]))
        if(splits.size >= 2){
            allMatchers.add(MethodMatcher(splits[1]))
        }
    }

    override fun match(owner: String, name: String?, desc: String?): Boolean {
        return allMatchers.all {
            it.match(owner, name, desc)
        }
    }
}

fun main() {
    val ruleMatcher = RuleMatcher("com/bellelor/simpleaop/demo/ThirdActivity\$InnerClass#testFunction")
    println(ruleMatcher.match("com/bellelor/simpleaop/demo/ThirdActivity\$InnerClass","testFunction"))

    val ruleMatcher2 = RuleMatcher("com/bellelor/simpleaop/demo.*")
    println(ruleMatcher2.match("com/bellelor/simpleaop/demo/MainActivity"))
}
