// Stand-in for Minecraft 1.21.1 entity/ai/pathing/Path (intermediary class_11): only the members the mod uses.
package net.minecraft;

import java.util.List;

/** A walk of path nodes toward a target, with the index of the node being walked to. */
public class class_11 {
    private final List<class_9> nodes;
    private final class_2338 target;
    private final boolean reachesTarget;
    private int currentNodeIndex;

    public class_11(List<class_9> nodes, class_2338 target, boolean reachesTarget) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reachesTarget = reachesTarget;
    }

    /** next: moves on to the next node. */
    public void method_44() { currentNodeIndex++; }

    /** isFinished */
    public boolean method_46() { return currentNodeIndex >= nodes.size(); }

    /** getNode(int) */
    public class_9 method_40(int index) { return nodes.get(index); }

    /** getLength */
    public int method_38() { return nodes.size(); }

    /** getCurrentNodeIndex */
    public int method_39() { return currentNodeIndex; }

    /** setCurrentNodeIndex */
    public void method_42(int index) { this.currentNodeIndex = index; }

    /** getNodePosition(Entity, int): the point in a node an entity of that width walks to. */
    public class_243 method_47(class_1297 entity, int index) {
        class_9 node = nodes.get(index);
        double offset = (int) (entity.method_17681() + 1.0F) * 0.5;
        return new class_243(node.field_40 + offset, node.field_39, node.field_38 + offset);
    }

    /** equalsPath */
    public boolean method_41(class_11 other) {
        return other != null && other.nodes.equals(nodes);
    }

    /** reachesTarget */
    public boolean method_21655() { return reachesTarget; }

    /** getTarget */
    public class_2338 method_48() { return target; }

    @Override
    public String toString() { return "Path(length=" + nodes.size() + ")"; }
}
