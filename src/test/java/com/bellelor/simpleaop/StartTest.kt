/*
 * Weaves the start sample through ExampleRunner, then checks the hook output around Door's output
 * and the api dependency added to the implementation configuration.
 */
package com.bellelor.simpleaop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `runner weaves the hook around the original and adds the api dependency`() {
        val weaving = Weaving("samples.start")
        assertEquals(listOf("before", "open", "after"), weaving.run("samples.start.Door"))
        // ExampleRunner.weave creates this configuration before the plugin is applied.
        val implementation = weaving.project.configurations.getByName("implementation")
        assertEquals(listOf("io.github.huangwenge:simple-aop-api:0.2.0"), implementation.dependencies.map { it.toString() })
    }
}
