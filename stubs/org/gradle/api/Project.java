// Stand-in for Gradle's Project: Gradle cannot run here. It holds configurations, a dependency
// factory, afterEvaluate actions that evaluate() runs, and a build folder.
package org.gradle.api;

import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.artifacts.dsl.DependencyHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Project {
    private final File projectDir;
    private final ConfigurationContainer configurations = new ConfigurationContainer();
    private final DependencyHandler dependencies = new DependencyHandler();
    private final List<Action<? super Project>> afterEvaluateActions = new ArrayList<>();

    public Project(File projectDir) {
        this.projectDir = projectDir;
    }

    public ConfigurationContainer getConfigurations() {
        return configurations;
    }

    public DependencyHandler getDependencies() {
        return dependencies;
    }

    public void afterEvaluate(Action<? super Project> action) {
        afterEvaluateActions.add(action);
    }

    /** Runs the afterEvaluate actions, as Gradle does once the build script is evaluated. */
    public void evaluate() {
        for (Action<? super Project> action : afterEvaluateActions) {
            action.execute(this);
        }
    }

    public File getBuildDir() {
        return new File(projectDir, "build");
    }
}
