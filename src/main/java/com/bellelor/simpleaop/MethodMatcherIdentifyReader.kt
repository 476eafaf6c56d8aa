package com.bellelor.simpleaop

/**
 * 方法匹配器转换
 *
 */
internal class MethodMatcherIdentifyReader(private val rule: String) {

    /**
     * Reports the method name, then the parameters and the return part only when their markers are
     * present.
     */
    fun read(callback: Callback){
        val leftBracketIndex = rule.indexOf(Symbol.LEFT_BRACKET.key)
        val rightBracketIndex = rule.indexOf(Symbol.RIGHT_BRACKET.key)
        val colonIndex = rule.indexOf(Symbol.COLON.key)

        // With no "(" the whole rule is taken as the method name.
        if(leftBracketIndex == -1){
            callback.visitMethodName(rule)
        }else{
            callback.visitMethodName(rule.substring(0,leftBracketIndex))
        }

        // Parameters, between the brackets, are reported only when both are present, split on
        // commas.
        if(leftBracketIndex != -1 && rightBracketIndex != -1){
            val methodParameters = rule.substring(leftBracketIndex + 1,rightBracketIndex)
            val parametersArray = methodParameters.split(",")
            callback.visitMethodParameters(parametersArray)
        }

        // The return part runs from after the colon to the end of the rule.
        if(colonIndex != -1){
            val returnDesc = rule.substring(colonIndex + 1)
            callback.visitMethodReturnDesc(returnDesc)
        }
    }

    private enum class Symbol(val key:String){
        LEFT_BRACKET("("),
        RIGHT_BRACKET(")"),
        COLON(":")
    }

    interface Callback{
        fun visitMethodName(name: String)

        fun visitMethodParameters(parameters: List<String>)

        fun visitMethodReturnDesc(desc:String)
    }
}
