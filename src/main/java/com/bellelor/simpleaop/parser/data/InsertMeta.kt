package com.bellelor.simpleaop.parser.data

import org.objectweb.asm.tree.MethodNode

/**
 * 插桩元数据，用于存储插桩操作相关的元数据信息
 * Instrumentation metadata, used to store metadata information related to instrumentation operations
 * 
 * 作用：存储插桩操作相关的元数据，包括源类名、目标方法名、方法节点和是否可以创建
 * Purpose: Store metadata related to instrumentation operations, including source class name, target method name, method node, and whether can be created
 * 
 * @property sourceClassName 源类名 | Source class name
 * @property hookMethodName 目标方法名 | Target method name
 * @property methodNode 方法节点 | Method node
 * @property mayCreate 是否可以创建 | Whether can be created
 */
class InsertMeta(val sourceClassName: String, val hookMethodName: String = "", val methodNode: MethodNode, val mayCreate: Boolean): IAnnotationMeta
