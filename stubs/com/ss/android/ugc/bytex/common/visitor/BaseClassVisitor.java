// Stand-in for ByteX's BaseClassVisitor: ByteX cannot run here. ClassVisitorChain sets the next
// visitor.
package com.ss.android.ugc.bytex.common.visitor;

import com.ss.android.ugc.bytex.common.Constants;
import org.objectweb.asm.ClassVisitor;

public class BaseClassVisitor extends ClassVisitor {
    public BaseClassVisitor() {
        super(Constants.ASM_API);
    }

    public void setNext(ClassVisitor next) {
        cv = next;
    }
}
