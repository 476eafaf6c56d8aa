// Stand-in for ByteX's ClassVisitorChain: ByteX cannot run here. Visitors run in connect order and
// the last one writes to the chain's end.
package com.ss.android.ugc.bytex.common.visitor;

import org.objectweb.asm.ClassVisitor;

public class ClassVisitorChain {
    private final ClassVisitor end;
    private ClassVisitor head;
    private BaseClassVisitor tail;

    public ClassVisitorChain(ClassVisitor end) {
        this.end = end;
        this.head = end;
    }

    public ClassVisitorChain connect(BaseClassVisitor visitor) {
        if (tail == null) {
            head = visitor;
        } else {
            tail.setNext(visitor);
        }
        tail = visitor;
        visitor.setNext(end);
        return this;
    }

    public ClassVisitor getHead() {
        return head;
    }
}
