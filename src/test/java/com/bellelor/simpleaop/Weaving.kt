package com.bellelor.simpleaop

import com.bellelor.simpleaop.example.ExampleRunner
import org.gradle.api.Project
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import javax.tools.ToolProvider

/**
 * Test helper: weaves the compiled test classes of one sample package (or only the named classes
 * of it) through the example's runner, then runs the woven classes in a loader of their own.
 * The classes named in withoutLocals are compiled again as plain javac does, with no -g.
 */
class Weaving(
    samplePackage: String,
    whiteList: List<String> = emptyList(),
    only: List<String>? = null,
    withoutLocals: List<String> = emptyList()
) {
    private val root = File("target/weave/$samplePackage")
    val project = Project(root)
    val plugin: SimpleAopPlugin
    private val loader: ClassLoader

    init {
        val path = samplePackage.replace('.', '/')
        val input = File(root, "in")
        root.deleteRecursively()
        File(javaClass.classLoader.getResource(path)!!.toURI()).listFiles()!!
            .filter { only == null || it.name.substringBefore('.').substringBefore('$') in only }
            .forEach { it.copyTo(File(input, "$path/${it.name}")) }
        withoutLocals.forEach {
            check(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", input.path, "src/test/java/$path/$it.java") == 0)
        }
        val output = File(root, "out")
        plugin = ExampleRunner.weave(project, input, output, whiteList)
        loader = URLClassLoader(arrayOf(output.toURI().toURL()), ClassLoader.getPlatformClassLoader())
    }

    /** Runs a woven class's main and returns what it printed, line by line. */
    fun run(className: String): List<String> = printedBy {
        loader.loadClass(className).getMethod("main", Array<String>::class.java).invoke(null, arrayOf<String>())
    }
}

/** What the block prints to System.out, line by line. */
fun printedBy(block: () -> Unit): List<String> {
    val out = ByteArrayOutputStream()
    val original = System.out
    System.setOut(PrintStream(out, true))
    try {
        block()
    } finally {
        System.setOut(original)
    }
    return out.toString().lines().filter { it.isNotEmpty() }
}
