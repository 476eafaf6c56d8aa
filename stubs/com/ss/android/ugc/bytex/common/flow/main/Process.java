// Stand-in for ByteX's Process: ByteX cannot run here.
package com.ss.android.ugc.bytex.common.flow.main;

public enum Process {
    TRAVERSE, TRAVERSE_ANDROID, TRANSFORM
}
