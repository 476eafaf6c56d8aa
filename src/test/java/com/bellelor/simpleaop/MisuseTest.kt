/*
 * Weaves Target together with one faulty hook and checks the exact SimpleAopException message for
 * each misuse.
 */
package com.bellelor.simpleaop

import com.bellelor.simpleaop.exception.SimpleAopException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class MisuseTest {
    /**
     * Weaving weaves in its constructor, so that is where the exception is thrown. only keeps
     * Target and the hook class, including its nested classes through the match before '$'.
     */
    private fun misuse(hook: String): String = assertThrows(SimpleAopException::class.java) {
        Weaving("samples.misuse", only = listOf("Target", hook))
    }.message!!

    @Test
    fun `insert hooks are checked and the error names the hook`() {
        // Each message starts with the hook's internal class name, then $ and the method, such as
        // samples/misuse/NoTargetHook$run.
        assertEquals("samples/misuse/NoTargetHook\$run : [ @Insert ] 必须配合 [ @TargetClass ] 或者 [ @ImplementInterface ] 使用", misuse("NoTargetHook"))
        assertEquals("samples/misuse/CallInVoidHook\$run : 请使用Method.callVoid()", misuse("CallInVoidHook"))
        assertEquals("samples/misuse/CallVoidInIntHook\$num : 请使用Method.call()", misuse("CallVoidInIntHook"))
        assertEquals("samples/misuse/LocalBeforeCallHook\$run : Method.getLocalVariable()不允许在Method.call()/Method.callVoid()之前调用", misuse("LocalBeforeCallHook"))
        assertEquals("samples/misuse/UnknownFieldHook\$run : 获取的成员变量 nope 不存在，请仔细检查代码", misuse("UnknownFieldHook"))
        assertEquals("samples/misuse/OriginObjectHook\$run : [ @OriginObject ] 仅支持配合 [ @Proxy ] 使用", misuse("OriginObjectHook"))
    }

    @Test
    fun `proxy hooks must be public static`() {
        assertEquals("samples/misuse/NonStaticProxyHook\$num : [ @Proxy ] 只可在 public static 函数上使用", misuse("NonStaticProxyHook"))
    }
}
