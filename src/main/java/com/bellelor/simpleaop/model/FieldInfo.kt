package com.bellelor.simpleaop.model

/**
 * Snapshot of a field's access flags, name, descriptor, generic signature and initial value.
 */
data class FieldInfo(
        val access: Int,
        val name: String?,
        val desc: String?,
        val signature: String?,
        val value: Any?
)
