package com.bellelor.simpleaop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RulesTest {
    private val woven = Weaving("samples.rules").run("samples.rules.P")

    @Test
    fun `constraintList rules of a hook narrow its targets and what mayCreate creates`() {
        // A1#run (a method rule) and A3 (a class rule) are hooked; A2 lacks run and gets none.
        assertEquals(listOf("[c] proxied A1.run", "P.run", "[c] proxied A3.run"), listOf(woven[0], woven[2], woven[4]))
    }

    @Test
    fun `whiteList rules of a hook exclude classes and methods`() {
        // A2 (a class rule) and A3#walk (a method rule) are left out.
        assertEquals(listOf("[w] proxied A1.walk", "proxied A2.walk", "proxied A3.walk"), listOf(woven[1], woven[3], woven[5]))
    }

    @Test
    fun `whiteList rules of a field exclude classes`() {
        assertEquals(listOf("A1 mark=5", "A2 none", "A3 mark=5"), woven.subList(6, 9))
    }

    @Test
    fun `the global white list leaves classes and methods untouched`() {
        val global = Weaving("samples.rules", listOf("samples.rules.A1#run", "samples.rules.A3")).run("samples.rules.P")
        assertEquals(
            listOf("A1.run", "[w] proxied A1.walk", "P.run", "proxied A2.walk", "A3.run", "A3.walk", "A1 mark=5", "A2 none", "A3 none"),
            global
        )
    }
}
