// Stand-in for ByteX's CommonPlugin: ByteX cannot run here. apply() creates the extension from the
// plugin's first type argument and the context through the plugin's own getContext.
package com.ss.android.ugc.bytex.common;

import com.android.build.gradle.AppExtension;
import com.ss.android.ugc.bytex.common.flow.main.Process;
import com.ss.android.ugc.bytex.common.visitor.ClassVisitorChain;
import com.ss.android.ugc.bytex.transformer.TransformEngine;
import org.gradle.api.Project;
import org.objectweb.asm.tree.ClassNode;

import java.lang.reflect.ParameterizedType;

public abstract class CommonPlugin<E extends BaseExtension, X extends BaseContext<E>> {
    protected X context;

    @SuppressWarnings("unchecked")
    public void apply(Project project) {
        ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
        try {
            E extension = ((Class<E>) type.getActualTypeArguments()[0]).getDeclaredConstructor().newInstance();
            context = getContext(project, new AppExtension(), extension);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The context that apply() made, for the host's class pass. */
    public X context() {
        return context;
    }

    protected abstract X getContext(Project project, AppExtension android, E extension);

    public void traverse(String relativePath, ClassNode node) {
    }

    public void beforeTransform(TransformEngine engine) {
    }

    /** Returns whether the class goes through the chain that this call connected. */
    public boolean transform(String relativePath, ClassVisitorChain chain) {
        return true;
    }

    public int flagForClassReader(Process process) {
        return 0;
    }

    public TransformConfiguration transformConfiguration() {
        return new TransformConfiguration() {
        };
    }
}
