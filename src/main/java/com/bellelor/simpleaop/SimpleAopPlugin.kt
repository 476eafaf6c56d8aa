/*
 * Plugs into the bytecode-transform build step as a CommonPlugin and works in two phases over the
 * same shared context. In the first phase, each class node met during traversal is passed to
 * AnnotationParserManager. In the second phase, each class is rewritten through three chained
 * visitors, which all read state gathered in that context.
 */
package com.bellelor.simpleaop

import com.android.build.gradle.AppExtension
import com.bellelor.simpleaop.context.SimpleAopContext
import com.bellelor.simpleaop.extension.SimpleAopExtension
import com.bellelor.simpleaop.manager.AnnotationParserManager
import com.bellelor.simpleaop.transform.FieldClassVisitor
import com.bellelor.simpleaop.transform.HookMethodClassVisitor
import com.bellelor.simpleaop.transform.ProxyClassVisitor
import com.ss.android.ugc.bytex.common.CommonPlugin
import com.ss.android.ugc.bytex.common.TransformConfiguration
import com.ss.android.ugc.bytex.common.flow.main.Process
import com.ss.android.ugc.bytex.common.visitor.ClassVisitorChain
import com.ss.android.ugc.bytex.transformer.TransformEngine
import org.gradle.api.Project
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode

class SimpleAopPlugin : CommonPlugin<SimpleAopExtension, SimpleAopContext>() {

    override fun getContext(project: Project, appExtension: AppExtension, simpleAopExtension: SimpleAopExtension): SimpleAopContext {
        return SimpleAopContext(project, appExtension, simpleAopExtension).apply {
            // The manager must be bound to this context before any parse call in traverse, since
            // parsing stores into it.
            AnnotationParserManager.init(this)
        }
    }

    override fun traverse(relativePath: String, node: ClassNode) {
        super.traverse(relativePath, node)
        // Super runs first, then the node is parsed.
        AnnotationParserManager.parse(node)
    }

    override fun beforeTransform(engine: TransformEngine) {
        super.beforeTransform(engine)
        context.beforeTransform()
    }

    override fun transform(relativePath: String, chain: ClassVisitorChain): Boolean {
        // Every class passes through these visitors in the connected order: field, then
        // hook-method, then proxy.
        chain.connect(
            FieldClassVisitor(context)
        ).connect(
            HookMethodClassVisitor(context)
        ).connect(
            ProxyClassVisitor(context)
        )
        return super.transform(relativePath, chain)
    }

    override fun flagForClassReader(process: Process): Int {
        return when (process) {
            Process.TRAVERSE_ANDROID -> {
                // Android classes are only scanned, so debug info and stack map frames are
                // skipped; other phases read full class data.
                ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES
            }
            else -> {
                0
            }
        }
    }

    override fun transformConfiguration(): TransformConfiguration {
        return object : TransformConfiguration {
            /**
             * Turning incremental mode off makes the transform a full pass.
             */
            override fun isIncremental() = false
        }
    }
}
