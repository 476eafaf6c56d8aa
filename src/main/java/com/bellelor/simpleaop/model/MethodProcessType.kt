package com.bellelor.simpleaop.model

/**
 * Selects whether code is inserted ahead of a method or its calls are proxied.
 */
enum class MethodProcessType {
    INSERT, //前置插入
    PROXY //方法代理反射
}
