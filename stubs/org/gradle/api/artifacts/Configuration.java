// Stand-in for Gradle's Configuration: Gradle cannot run here.
package org.gradle.api.artifacts;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Gradle's Configuration is an interface; this stub is a class holding only a name and a
 * dependency set.
 */
public class Configuration {
    private final String name;
    private final Set<Dependency> dependencies = new LinkedHashSet<>();

    public Configuration(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<Dependency> getDependencies() {
        return dependencies;
    }
}
