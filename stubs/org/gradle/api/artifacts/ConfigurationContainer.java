// Stand-in for Gradle's ConfigurationContainer: Gradle cannot run here. all() runs its action for
// the configurations that exist and for those created later.
package org.gradle.api.artifacts;

import org.gradle.api.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Gradle, create accepts a duplicate name instead of throwing InvalidUserDataException, and
 * getByName throws IllegalArgumentException rather than UnknownConfigurationException.
 */
public class ConfigurationContainer {
    private final List<Configuration> configurations = new ArrayList<>();
    private final List<Action<? super Configuration>> allActions = new ArrayList<>();

    public void all(Action<? super Configuration> action) {
        allActions.add(action);
        for (Configuration configuration : new ArrayList<>(configurations)) {
            action.execute(configuration);
        }
    }

    public Configuration create(String name) {
        Configuration configuration = new Configuration(name);
        configurations.add(configuration);
        for (Action<? super Configuration> action : allActions) {
            action.execute(configuration);
        }
        return configuration;
    }

    public Configuration getByName(String name) {
        for (Configuration configuration : configurations) {
            if (configuration.getName().equals(name)) {
                return configuration;
            }
        }
        throw new IllegalArgumentException("Configuration with name '" + name + "' not found.");
    }
}
