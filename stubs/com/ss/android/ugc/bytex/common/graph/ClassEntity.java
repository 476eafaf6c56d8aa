// Stand-in for ByteX's ClassEntity: ByteX cannot run here. Names are internal names ("a/b/C").
package com.ss.android.ugc.bytex.common.graph;

import java.util.List;

public class ClassEntity {
    public final String name;
    public final int access;
    public final String superName;
    public final List<String> interfaces;

    public ClassEntity(String name, int access, String superName, List<String> interfaces) {
        this.name = name;
        this.access = access;
        this.superName = superName;
        this.interfaces = interfaces;
    }
}
