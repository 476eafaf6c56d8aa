package com.bellelor.simpleaop

/**
 * 类名匹配
 *
 */
internal class ClassMatcher(val rule:String) : IRuleMatcher {
    override fun match(owner: String, name: String?, desc: String?): Boolean {
        // A rule ending in ".*" matches by prefix; dots become slashes to fit internal names, e.g.
        // "com.a.*" gives prefix "com/a/".
        val matcher = if(this.rule.endsWith(".*")){
            val ruleStr = this.rule.substring(0,this.rule.length - 1).replace(".","/")
            StringMatcher.StringStartsEqualsMatcher(ruleStr)
        }else{
            StringMatcher.StringEqualsMatcher(this.rule.replace(".","/"))
        }
        return matcher.match(owner)
    }
}
