/*
 * Base for parsed annotation sets: subclasses keep the shared context and convert themselves into
 * a TransformInfo.
 */
package com.bellelor.simpleaop.model

import com.bellelor.simpleaop.context.SimpleAopContext
import com.bellelor.simpleaop.parser.data.IAnnotationMeta
import com.bellelor.simpleaop.transform.data.TransformInfo

abstract class AopInfo(protected val context: SimpleAopContext, metas: List<IAnnotationMeta>) {

    abstract fun toTransformInfo(): TransformInfo
}
