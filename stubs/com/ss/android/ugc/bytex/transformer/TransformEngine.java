// Stand-in for ByteX's class pass: ByteX cannot run here. It reads the compiled classes of an input
// folder, builds the class graph, calls the plugin's traverse for each class, then beforeTransform,
// then runs each class through the chain the plugin's transform connects and writes it to the
// output folder under the same relative path.
package com.ss.android.ugc.bytex.transformer;

import com.ss.android.ugc.bytex.common.CommonPlugin;
import com.ss.android.ugc.bytex.common.flow.main.Process;
import com.ss.android.ugc.bytex.common.graph.ClassEntity;
import com.ss.android.ugc.bytex.common.graph.Graph;
import com.ss.android.ugc.bytex.common.graph.Node;
import com.ss.android.ugc.bytex.common.visitor.ClassVisitorChain;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TransformEngine {
    private final Path input;
    private final Path output;
    private Graph graph;

    public TransformEngine(Path input, Path output) {
        this.input = input;
        this.output = output;
    }

    public void run(CommonPlugin<?, ?> plugin) throws IOException {
        Map<String, byte[]> classes = new LinkedHashMap<>();
        try (Stream<Path> files = Files.walk(input)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().collect(Collectors.toList())) {
                classes.put(input.relativize(file).toString(), Files.readAllBytes(file));
            }
        }
        Map<String, ClassNode> nodes = new LinkedHashMap<>();
        List<ClassEntity> entities = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : classes.entrySet()) {
            ClassNode node = new ClassNode();
            new ClassReader(entry.getValue()).accept(node, plugin.flagForClassReader(Process.TRAVERSE));
            nodes.put(entry.getKey(), node);
            entities.add(new ClassEntity(node.name, node.access, node.superName, node.interfaces));
        }
        graph = new Graph(entities);
        plugin.context().setClassGraph(graph);
        nodes.forEach(plugin::traverse);
        plugin.beforeTransform(this);
        for (Map.Entry<String, byte[]> entry : classes.entrySet()) {
            byte[] bytes = entry.getValue();
            ClassWriter writer = new GraphClassWriter();
            ClassVisitorChain chain = new ClassVisitorChain(writer);
            if (plugin.transform(entry.getKey(), chain)) {
                new ClassReader(bytes).accept(chain.getHead(), plugin.flagForClassReader(Process.TRANSFORM));
                bytes = writer.toByteArray();
            }
            Path target = output.resolve(entry.getKey());
            Files.createDirectories(target.getParent());
            Files.write(target, bytes);
        }
    }

    /** Computes frames and maxes; common super classes are looked up in the graph first. */
    private class GraphClassWriter extends ClassWriter {
        GraphClassWriter() {
            super(ClassWriter.COMPUTE_FRAMES);
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            if (isInterface(type1) || isInterface(type2)) {
                return "java/lang/Object";
            }
            List<String> supers1 = supers(type1);
            for (String name : supers(type2)) {
                if (supers1.contains(name)) {
                    return name;
                }
            }
            return "java/lang/Object";
        }

        private boolean isInterface(String type) {
            Node node = graph.get(type);
            return node != null ? (node.entity.access & Opcodes.ACC_INTERFACE) != 0 : load(type).isInterface();
        }

        private List<String> supers(String type) {
            List<String> result = new ArrayList<>();
            while (type != null) {
                result.add(type);
                Node node = graph.get(type);
                Class<?> superClass = node == null ? load(type).getSuperclass() : null;
                type = node != null ? node.entity.superName
                        : superClass == null ? null : superClass.getName().replace('.', '/');
            }
            return result;
        }

        private Class<?> load(String type) {
            try {
                return Class.forName(type.replace('/', '.'), false, getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new TypeNotPresentException(type, e);
            }
        }
    }
}
