// Stand-in for ByteX's BaseContext: ByteX cannot run here. The class pass sets the class graph
// before it calls the plugin's traverse.
package com.ss.android.ugc.bytex.common;

import com.android.build.gradle.AppExtension;
import com.ss.android.ugc.bytex.common.graph.Graph;
import org.gradle.api.Project;

import java.io.File;

public class BaseContext<E extends BaseExtension> {
    protected final Project project;
    protected final E extension;
    private Graph classGraph;

    public BaseContext(Project project, AppExtension android, E extension) {
        this.project = project;
        this.extension = extension;
    }

    public E getExtension() {
        return extension;
    }

    public Graph getClassGraph() {
        return classGraph;
    }

    public void setClassGraph(Graph classGraph) {
        this.classGraph = classGraph;
    }

    /** This plugin's own folder inside the project's build folder. */
    public File buildDir() {
        return new File(project.getBuildDir(), extension.getName());
    }
}
