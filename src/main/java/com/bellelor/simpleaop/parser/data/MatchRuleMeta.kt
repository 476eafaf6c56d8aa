package com.bellelor.simpleaop.parser.data

/**
 * 匹配规则元数据，用于存储约束列表和白名单
 * Match rule metadata, stores the constraint list and the white list
 */
data class MatchRuleMeta(
    var constraintList: List<String>,
    var whiteList: List<String>
) : IAnnotationMeta
