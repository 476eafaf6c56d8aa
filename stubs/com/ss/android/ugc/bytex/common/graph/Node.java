// Stand-in for ByteX's graph Node: ByteX cannot run here. An interface is a plain Node.
package com.ss.android.ugc.bytex.common.graph;

public class Node {
    public final ClassEntity entity;

    public Node(ClassEntity entity) {
        this.entity = entity;
    }
}
