/*
 * Enumerates three code transform kinds, each carrying an integer priority.
 */
package com.bellelor.simpleaop.constant

/**
 * 代码转换类型，每种类型带有一个优先级
 */
enum class TransformType(val priority: Int) {
    INSERT_FIELD(1), HOOK_METHOD(2), PROXY(3)
}
