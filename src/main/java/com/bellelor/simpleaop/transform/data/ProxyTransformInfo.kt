/*
 * Describes redirecting a source method to a proxy class's method, taking the name and descriptor
 * from the given node.
 */
package com.bellelor.simpleaop.transform.data

import org.objectweb.asm.tree.MethodNode

class ProxyTransformInfo(
    sourceClassName: String,
    val proxyClassName: String,
    val proxyMethodName: String,
    val methodNode: MethodNode,
    val usedOriginObject: Boolean,
) : TransformInfo(emptyList(), sourceClassName, "") {
    val sourceMethodName: String = methodNode.name
    val invokeMethodDescriptor: String = methodNode.desc
}
