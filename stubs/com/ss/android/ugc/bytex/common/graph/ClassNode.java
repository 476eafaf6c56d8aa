// Stand-in for ByteX's graph ClassNode: ByteX cannot run here. children are direct subclasses.
package com.ss.android.ugc.bytex.common.graph;

import java.util.ArrayList;
import java.util.List;

public class ClassNode extends Node {
    private final List<ClassNode> children = new ArrayList<>();

    public ClassNode(ClassEntity entity) {
        super(entity);
    }

    public List<ClassNode> getChildren() {
        return children;
    }
}
