// Stand-in for Minecraft 1.21.1 registry/tag/TagKey (intermediary class_6862): only the members the mod uses.
package net.minecraft;

import java.util.Set;

/**
 * A tag of a registry. Minecraft loads tag contents from data packs; this stand-in carries the ids of
 * the members the vanilla tag lists, fixed where the tag constant is declared.
 */
public final class class_6862<T> {
    private final class_5321<? extends class_2378<T>> registry;
    private final class_2960 id;
    private final Set<class_2960> members;

    private class_6862(class_5321<? extends class_2378<T>> registry, class_2960 id, Set<class_2960> members) {
        this.registry = registry;
        this.id = id;
        this.members = members;
    }

    /** Creates a tag holding the given member ids ("minecraft:" is implied when absent). */
    public static <T> class_6862<T> of(class_5321<? extends class_2378<T>> registry, String id, String... members) {
        java.util.LinkedHashSet<class_2960> set = new java.util.LinkedHashSet<>();
        for (String m : members) set.add(class_2960.method_60654(m));
        return new class_6862<>(registry, class_2960.method_60654(id), Set.copyOf(set));
    }

    /** Whether the entry with this id is in the tag. */
    public boolean contains(class_2960 entryId) {
        return entryId != null && members.contains(entryId);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.method_29177() + " / " + id + "]";
    }
}
