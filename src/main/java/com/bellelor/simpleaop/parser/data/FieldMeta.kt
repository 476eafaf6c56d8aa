package com.bellelor.simpleaop.parser.data

import com.bellelor.simpleaop.api.annotations.ClassScope

/**
 * 字段元数据，用于存储字段的类名和作用域
 * Field metadata that stores the class name and scope of fields
 */
class FieldMeta(val className: String, val scope: ClassScope) : IAnnotationMeta
