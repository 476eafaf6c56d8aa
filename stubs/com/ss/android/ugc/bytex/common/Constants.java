// Stand-in for ByteX's Constants: ByteX cannot run here.
package com.ss.android.ugc.bytex.common;

import org.objectweb.asm.Opcodes;

public final class Constants {
    public static final int ASM_API = Opcodes.ASM9;

    private Constants() {
    }
}
