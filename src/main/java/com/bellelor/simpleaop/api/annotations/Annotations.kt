package com.bellelor.simpleaop.api.annotations

/** Marks a class that holds hooks. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class SimpleAop

/** The class (and, by scope, its subclasses) an @Insert hook applies to. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class TargetClass(val className: String, val scope: ClassScope = ClassScope.SELF)

/** Weaves the hook into the target's method of this name and descriptor. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Insert(val methodName: String, val mayCreate: Boolean = false)

/** Applies an @Insert hook to every class that implements the interface. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ImplementInterface(
    val interfaceName: String,
    val interfaceScope: InterfaceScope = InterfaceScope.DIRECT
)

/** Adds the annotated field, with its initial value, to the class (and, by scope, its subclasses). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Field(val className: String, val scope: ClassScope = ClassScope.SELF)

/** Redirects calls to className.methodName to the annotated public static method. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Proxy(val className: String, val methodName: String)

/** Rules ("a.b.C", "a.b.*", "a.b.C#method") that narrow (constraintList) or exclude (whiteList) targets. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
annotation class MatchRule(val constraintList: Array<String> = [], val whiteList: Array<String> = [])

/** On a @Proxy hook's first parameter: receives the object the call was made on. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class OriginObject

enum class ClassScope { SELF, DIRECT, ALL, LEAF }

enum class InterfaceScope { DIRECT }
