/*
 * Weaves samples.proxy and checks that Counter's static and instance calls print the proxy's line
 * before the original result.
 */
package com.bellelor.simpleaop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProxyTest {
    @Test
    fun `static and instance calls go to the proxy, the receiver as OriginObject`() {
        assertEquals(
            listOf("[proxy f] x=3", "Util.f(3) -> 300", "[proxy add] total before=1", "add(2) -> 3"),
            Weaving("samples.proxy").run("samples.proxy.Counter")
        )
    }
}
