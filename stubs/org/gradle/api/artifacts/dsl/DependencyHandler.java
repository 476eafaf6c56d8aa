// Stand-in for Gradle's DependencyHandler: Gradle cannot run here.
package org.gradle.api.artifacts.dsl;

import org.gradle.api.artifacts.Dependency;

public class DependencyHandler {
    public Dependency create(Object notation) {
        return new Dependency(String.valueOf(notation));
    }
}
