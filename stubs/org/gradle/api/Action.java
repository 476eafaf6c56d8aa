// Stand-in for Gradle's Action: Gradle cannot run here.
package org.gradle.api;

public interface Action<T> {
    void execute(T t);
}
