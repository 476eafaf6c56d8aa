// Stand-in for Gradle's Dependency: Gradle cannot run here. It keeps the "group:name:version"
// notation it was created from.
package org.gradle.api.artifacts;

public class Dependency {
    private final String notation;

    public Dependency(String notation) {
        this.notation = notation;
    }

    @Override
    public String toString() {
        return notation;
    }
}
