// Stand-in for ByteX's TransformConfiguration: ByteX cannot run here.
package com.ss.android.ugc.bytex.common;

public interface TransformConfiguration {
    default boolean isIncremental() {
        return true;
    }
}
