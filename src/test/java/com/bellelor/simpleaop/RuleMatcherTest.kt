/*
 * Checks RuleMatcher against dotted rules and slash-separated internal names, for classes, package
 * wildcards and class#method rules.
 */
package com.bellelor.simpleaop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RuleMatcherTest {
    @Test
    fun `class rules match exact names and dotted prefixes`() {
        assertTrue(RuleMatcher("a.b.C").match("a/b/C"))
        // A class rule must match the whole name, so CD does not match as a prefix of C.
        assertFalse(RuleMatcher("a.b.C").match("a/b/CD"))
        // a.b.* matches classes at any depth below a/b.
        assertTrue(RuleMatcher("a.b.*").match("a/b/c/D"))
        assertFalse(RuleMatcher("a.b.*").match("a/x/D"))
    }

    @Test
    fun `method rules need the class and the method name`() {
        val rule = RuleMatcher("a.b.C#run")
        assertTrue(rule.match("a/b/C", "run", "()V"))
        assertFalse(rule.match("a/b/C", "walk", "()V"))
        assertFalse(rule.match("a/b/D", "run", "()V"))
        // A method rule never matches when only a class name is given.
        assertFalse(rule.match("a/b/C"))
    }

    @Test
    fun `the manual check prints true twice`() {
        // printedBy captures what main prints.
        assertEquals(listOf("true", "true"), printedBy { main() })
    }
}
