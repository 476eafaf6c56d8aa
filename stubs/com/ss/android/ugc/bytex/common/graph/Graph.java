// Stand-in for ByteX's class Graph: ByteX cannot run here. Built from the classes of one pass.
package com.ss.android.ugc.bytex.common.graph;

import org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Graph {
    private final Map<String, Node> nodes = new LinkedHashMap<>();

    public Graph(Collection<ClassEntity> entities) {
        for (ClassEntity entity : entities) {
            boolean isInterface = (entity.access & Opcodes.ACC_INTERFACE) != 0;
            nodes.put(entity.name, isInterface ? new Node(entity) : new ClassNode(entity));
        }
        for (Node node : nodes.values()) {
            Node parent = nodes.get(node.entity.superName);
            if (node instanceof ClassNode && parent instanceof ClassNode) {
                ((ClassNode) parent).getChildren().add((ClassNode) node);
            }
        }
    }

    /** The node of a class or interface, or null when the pass did not read it. */
    public Node get(String className) {
        return nodes.get(className);
    }

    /** All descendants of a class, children before grandchildren. */
    public List<ClassNode> childrenOf(String className) {
        List<ClassNode> result = new ArrayList<>();
        if (nodes.get(className) instanceof ClassNode) {
            result.addAll(((ClassNode) nodes.get(className)).getChildren());
            for (int i = 0; i < result.size(); i++) {
                result.addAll(result.get(i).getChildren());
            }
        }
        return result;
    }

    /** The classes that declare the interface. */
    public List<ClassNode> implementsOf(String interfaceName) {
        List<ClassNode> result = new ArrayList<>();
        for (Node node : nodes.values()) {
            if (node instanceof ClassNode && node.entity.interfaces.contains(interfaceName)) {
                result.add((ClassNode) node);
            }
        }
        return result;
    }
}
