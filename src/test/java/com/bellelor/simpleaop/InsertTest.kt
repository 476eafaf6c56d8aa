/*
 * Weaves sample packages, runs a woven class's main and compares its printed lines, in order, with
 * what the hook and the original print together.
 */
package com.bellelor.simpleaop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InsertTest {
    companion object {
        /**
         * Kept lazy in the companion, so samples.insert is woven once and shared by every test
         * here, even though JUnit makes a new instance for each test.
         */
        private val weaving by lazy { Weaving("samples.insert") }
    }

    /**
     * Each test checks its own index slice of Shop's output.
     */
    private val shop by lazy { weaving.run("samples.insert.Shop") }

    @Test
    fun `callVoid and call place the hook around the original`() {
        assertEquals(listOf("label=shop-label", "open"), shop.subList(0, 2))
        assertEquals(listOf("before price 3", "price", "price=30"), shop.subList(2, 5))
    }

    @Test
    fun `originReturn returns the original result after the hook's code`() {
        assertEquals(listOf("name", "after name", "name=shop"), shop.subList(5, 8))
    }

    @Test
    fun `getLocalVariable reads the original's local, not the hook's own of that name`() {
        assertEquals(listOf("count", "x=42"), shop.subList(8, 10))
    }

    @Test
    fun `a target without a local-variable table gets one with each local's slot and type`() {
        // withoutLocals compiles Order again without -g, so the target has no local-variable table
        // before weaving.
        assertEquals(
            listOf("qty=4 text=order 7 items=2 level=2 count=8", "order 7 x4"),
            Weaving("samples.locals", withoutLocals = listOf("Order")).run("samples.locals.Order")
        )
    }

    @Test
    fun `the hook's own locals keep their slots beside the original's, static or not`() {
        assertEquals(
            listOf("stock 5 10 orig-t", "mine=777 s=hook-own", "static mine=99", "calc=5"),
            weaving.run("samples.insert.Stock")
        )
    }

    @Test
    fun `branches and try-catch on either side keep every path through the original and the hook`() {
        assertEquals(
            listOf(
                "hit 5", "big hit", "hit 500", "get=6", "not a number x4", "parse=8",
                "checked 12", "label=#12", "before sign", "positive", "after sign", "after abs", "abs=7",
                "open 2", "fill 0", "fill 1", "close 2", "int 12", "parsed 2", "bad 21", "parsed 1", "shift 5", "shifted 5"
            ),
            weaving.run("samples.insert.Branch")
        )
    }

    @Test
    fun `invokeSuper fills a created method with the superclass's result`() {
        assertEquals(
            listOf("twice=11", "base twice 4", "long twice=12", "base hello", "child hello"),
            Weaving("samples.supers").run("samples.supers.Child")
        )
    }

    @Test
    fun `ImplementInterface hooks the classes that implement it`() {
        // Mute has a speak method but does not implement Speaker, so it prints unhooked.
        assertEquals(listOf("hooked En", "hooked Fr", "Mute"), Weaving("samples.iface").run("samples.iface.Mute"))
    }

    @Test
    fun `class scopes pick direct, all and leaf subclasses`() {
        assertEquals(listOf("A", "all direct B", "leaf all direct C", "leaf all D"), Weaving("samples.scope").run("samples.scope.A"))
    }
}
