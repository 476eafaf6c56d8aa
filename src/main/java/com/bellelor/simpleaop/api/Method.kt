package com.bellelor.simpleaop.api

/**
 * Calls into the original method, for use inside an @Insert hook. The plugin replaces every call
 * when it weaves the hook, so these bodies never run.
 */
object Method {
    const val CLASS_NAME = "com/bellelor/simpleaop/api/Method"

    @JvmStatic
    fun <T> call(): T = throw UnsupportedOperationException(CLASS_NAME)

    @JvmStatic
    fun callVoid(): Unit = throw UnsupportedOperationException(CLASS_NAME)

    @JvmStatic
    fun <T> originReturn(): T = throw UnsupportedOperationException(CLASS_NAME)

    @JvmStatic
    fun <T> getLocalVariable(name: String): T = throw UnsupportedOperationException(CLASS_NAME)

    @JvmStatic
    fun <T> invokeSuper(): T = throw UnsupportedOperationException(CLASS_NAME)

    @JvmStatic
    fun invokeSuperVoid(): Unit = throw UnsupportedOperationException(CLASS_NAME)
}
