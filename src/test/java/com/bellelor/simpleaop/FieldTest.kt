/*
 * Weaves samples.field and reads back, by reflection, the fields that FieldHook adds to Box, Car
 * and Base's subclasses. Each test checks its own slice of Box's output.
 */
package com.bellelor.simpleaop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FieldTest {
    /**
     * A plain property, so JUnit's per-test instance weaves the package again for each test.
     */
    private val fields = Weaving("samples.field").run("samples.field.Box")

    @Test
    fun `a field is added with its initial value, or its default without one`() {
        assertEquals(listOf("Box.tag=tagged", "Box.counter=0"), fields.subList(0, 2))
    }

    @Test
    fun `a DIRECT field is added to each direct subclass`() {
        assertEquals(listOf("T1.level=7", "T2.level=7"), fields.subList(2, 4))
    }

    @Test
    fun `every constructor of every target gets the whole initializer`() {
        // Car has two constructors, and both print wheels=4.
        assertEquals(listOf("Car.wheels=4", "Car.wheels=4", "T1.tags=[new]", "T2.mode=on"), fields.subList(4, 8))
    }
}
