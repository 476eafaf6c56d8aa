package com.bellelor.simpleaop.api

/**
 * The hooked object, for use inside an @Insert hook. The plugin replaces every call when it weaves
 * the hook, so the body never runs.
 */
object This {
    const val CLASS_NAME = "com/bellelor/simpleaop/api/This"

    @JvmStatic
    fun <T> getField(name: String): T = throw UnsupportedOperationException(CLASS_NAME)
}
