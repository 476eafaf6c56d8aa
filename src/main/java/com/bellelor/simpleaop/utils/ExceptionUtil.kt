/*
 * Tells whether a type descriptor names one of a fixed list of standard exception classes.
 */
package com.bellelor.simpleaop.utils

/**
 * 异常相关
 */
object ExceptionUtil {

    private val exceptionDescList = listOf<String>(
        "Ljava/lang/Exception;",
        "Ljava/lang/RuntimeException;",
        "Ljava/lang/IllegalArgumentException;",
        "Ljava/lang/IllegalStateException;",
        "Ljava/lang/IndexOutOfBoundsException;",
        "Ljava/lang/UnsupportedOperationException;",
        "Ljava/lang/ArithmeticException;",
        "Ljava/lang/NumberFormatException;",
        "Ljava/lang/NullPointerException;",
        "Ljava/lang/ClassCastException;",
        "Ljava/util/NoSuchElementException;",
        "Ljava/util/ConcurrentModificationException;"
    )


    /**
     * Matching is by exact string, so a subclass not in the list returns false, and the name must
     * be in Ljava/...; form.
     */
    fun isException(desc: String) = exceptionDescList.contains(desc)
}
