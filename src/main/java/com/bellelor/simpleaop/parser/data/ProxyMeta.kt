package com.bellelor.simpleaop.parser.data

import org.objectweb.asm.tree.MethodNode

/**
 * 代理元数据，用于存储代理操作相关的元数据信息
 * Proxy metadata, used to store metadata information related to proxy operations
 * 
 * 作用：存储代理操作相关的元数据，包括源类名、代理类名、代理方法名和方法节点
 * Purpose: Store metadata related to proxy operations, including source class name, proxy class name, proxy method name, and method node
 * 
 * @property sourceClassName 源类名 | Source class name
 * @property proxyClassName 代理类名 | Proxy class name
 * @property proxyMethodName 代理方法名 | Proxy method name
 * @property methodNode 方法节点 | Method node
 */
class ProxyMeta(val sourceClassName: String, val proxyClassName: String, val proxyMethodName: String, val methodNode: MethodNode): IAnnotationMeta
