// Stand-in for ByteX's BaseExtension: ByteX cannot run here.
package com.ss.android.ugc.bytex.common;

public abstract class BaseExtension {
    public abstract String getName();
}
