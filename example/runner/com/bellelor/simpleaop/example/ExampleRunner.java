// The host's part, as Gradle, the Android Gradle Plugin and ByteX would play it in an Android
// build: apply the plugin to a project, evaluate it, then run the class pass over a folder of
// compiled classes.
// Usage: ExampleRunner <input classes folder> <output folder> [global white-list rule ...]
package com.bellelor.simpleaop.example;

import com.bellelor.simpleaop.SimpleAopPlugin;
import com.ss.android.ugc.bytex.transformer.TransformEngine;
import org.gradle.api.Project;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ExampleRunner {

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ExampleRunner <input classes folder> <output folder> [white-list rule ...]");
            System.exit(2);
        }
        File output = new File(args[1]).getAbsoluteFile();
        Project project = new Project(output.getParentFile());
        weave(project, new File(args[0]), output, Arrays.asList(args).subList(2, args.length));
        System.out.println("woven classes written to " + output);
    }

    public static SimpleAopPlugin weave(Project project, File input, File output, List<String> whiteList)
            throws IOException {
        project.getConfigurations().create("implementation");
        SimpleAopPlugin plugin = new SimpleAopPlugin();
        plugin.apply(project);
        // As a build script's simpleAop { whiteList = [...] } block.
        plugin.context().getExtension().setWhiteList(whiteList);
        project.evaluate();
        new TransformEngine(input.toPath(), output.toPath()).run(plugin);
        return plugin;
    }
}
