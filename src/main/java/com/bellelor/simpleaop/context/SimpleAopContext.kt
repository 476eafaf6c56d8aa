/*
 * Holds the state each build shares for the transform. beforeTransform turns every collected
 * AopInfo into a TransformInfo and files it under each target class name, keeping proxy transforms
 * in a separate list that is added for every class. getTransformInfosByClassName serves the
 * per-class lookup, and needHandle combines a transform's own rule with the global white list.
 * beforeTransform must run after aopInfoList is filled and before any lookup.
 */
package com.bellelor.simpleaop.context

import com.android.build.gradle.AppExtension
import com.bellelor.simpleaop.IRuleMatcher
import com.bellelor.simpleaop.extension.SimpleAopExtension
import com.bellelor.simpleaop.model.AopInfo
import com.bellelor.simpleaop.transform.data.ProxyTransformInfo
import com.bellelor.simpleaop.transform.data.TransformInfo
import com.ss.android.ugc.bytex.common.BaseContext
import org.gradle.api.Project

class SimpleAopContext(project: Project, android: AppExtension, extension: SimpleAopExtension) :
    BaseContext<SimpleAopExtension>(project, android, extension) {
    private val simpleAopClasses: MutableList<String> = ArrayList<String>()
    private lateinit var globalWhiteList: List<IRuleMatcher>
    val aopInfoList: MutableList<AopInfo> = ArrayList<AopInfo>()
    /**
     * LinkedHashMap keeps insertion order, so the transforms for a class come back in aopInfoList
     * order.
     */
    private val transformInfoMap: MutableMap<String, MutableList<TransformInfo>> = LinkedHashMap()
    private val proxyTransformInfoList: MutableList<ProxyTransformInfo> = ArrayList()

    init {
        // Adds the annotation API library to every "implementation" configuration
        project.configurations.all {
            if (it.name == "implementation") {
                it.dependencies.add(project.dependencies.create("io.github.huangwenge:simple-aop-api:0.2.0"))
            }
        }
        // The white list is read only after the build script has configured the extension; until
        // then globalWhiteList is unset and inGlobalWhiteList throws.
        project.afterEvaluate {
            globalWhiteList = extension.getWhiteListRuleMatcher()
        }
    }

    fun beforeTransform() {
        aopInfoList.map { it.toTransformInfo() }
            .forEach { transformInfo ->
                if (transformInfo is ProxyTransformInfo) {
                    proxyTransformInfoList.add(transformInfo)
                } else {
                    transformInfo.classes.forEach {
                        // A transform that lists several classes is filed under each of them; a
                        // class repeated in its list gets it twice.
                        transformInfoMap.getOrPut(it) { ArrayList() }.add(transformInfo)
                    }
                }
            }
    }

    fun getTransformInfosByClassName(className: String): List<TransformInfo> {
        // Classes registered through addSimpleAopClass are never transformed, not even by proxy
        // transforms.
        if (simpleAopClasses.contains(className)) {
            return emptyList()
        }
        val result = ArrayList<TransformInfo>()
        result.addAll(transformInfoMap[className] ?: emptyList())
        // Proxy transforms come after the class-specific ones.
        result.addAll(proxyTransformInfoList)
        return result
    }

    fun addSimpleAopClass(className: String) {
        simpleAopClasses.add(className)
    }

    fun isSimpleAopClass(className: String): Boolean {
        return simpleAopClasses.contains(className)
    }

    /**
     * The transform's own rules and the global white list, for one method of a class.
     */
    fun needHandle(transformInfo: TransformInfo, className: String, methodName: String?, desc: String?): Boolean {
        return transformInfo.needHandle(className, methodName, desc) && !inGlobalWhiteList(className, methodName, desc)
    }

    fun inGlobalWhiteList(className: String, methodName: String? = null, desc: String? = null): Boolean {
        // An empty white list excludes nothing.
        return globalWhiteList.any {
            it.match(className, methodName, desc)
        }
    }
}
