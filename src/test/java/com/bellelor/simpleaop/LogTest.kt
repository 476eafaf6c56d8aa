/*
 * Logs the knock method of Door, read straight from the test classes. The first writer overwrites
 * log.txt and the next two append to it, so all three sections end up in one file. The test then
 * checks one line from each section.
 */
package com.bellelor.simpleaop

import com.bellelor.simpleaop.utils.logLocalVariableMessage
import com.bellelor.simpleaop.utils.logMessage
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import java.io.File

class LogTest {
    @Test
    fun `instructions, locals and try-catch blocks are logged to log txt in the build folder`() {
        // The weaving is used only for its context, whose buildDir decides where log.txt is
        // written.
        val context = Weaving("samples.start").plugin.context()
        val door = ClassNode().also { ClassReader(javaClass.getResourceAsStream("/samples/start/Door.class")).accept(it, 0) }
        val knock = door.methods.first { it.name == "knock" }
        knock.instructions.logMessage(context)
        knock.localVariables.logLocalVariableMessage(context, append = true)
        knock.tryCatchBlocks.logMessage(context, append = true)
        val log = File(context.buildDir(), "log.txt").readText()
        // The newlines on both sides show that each instruction takes its own line with a
        // two-space indent.
        assertTrue(log.contains("\n  INVOKESTATIC java/lang/Integer.parseInt (Ljava/lang/String;)I\n"), log)
        assertTrue(log.contains("\nLOCALVARIABLE times Ljava/lang/String; "), log)
        assertTrue(Regex("\nTRYCATCHBLOCK \\S+ \\S+ \\S+ java/lang/NumberFormatException").containsMatchIn(log), log)
    }
}
