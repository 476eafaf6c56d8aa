package com.bellelor.simpleaop.parser.data

import com.bellelor.simpleaop.api.annotations.ClassScope

/**
 * 目标类元数据，用于存储目标类相关的元数据信息
 * Target class metadata, used to store metadata information related to target classes
 * 
 * 作用：存储目标类相关的元数据，包括类名和类作用域
 * Purpose: Store metadata related to target classes, including class name and class scope
 * 
 * @property className 类名 | Class name
 * @property scope 类作用域 | Class scope
 */
class TargetClassMeta(val className: String, val scope: ClassScope): IAnnotationMeta
