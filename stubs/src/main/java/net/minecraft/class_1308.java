// Stand-in for Minecraft 1.21.1 entity/mob/MobEntity (intermediary class_1308): only the members the mod uses.
package net.minecraft;

import java.util.Map;

/**
 * A mob: navigation, move/look/jump controls, a target, persistence and conversion into another kind.
 * Each tick it thinks in vanilla's order: goals, navigation, mobTick, move, look and jump controls.
 */
public abstract class class_1308 extends class_1309 {
    private final class_1408 navigation;
    private final class_1335 moveControl;
    private final class_1333 lookControl;
    private final class_1334 jumpControl;
    private class_1309 target;
    private boolean persistent;
    private boolean aiDisabled;
    private boolean baby;
    private boolean leftHanded;

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
        this.moveControl = new class_1335(this);
        this.lookControl = new class_1333(this);
        this.jumpControl = new class_1334(this);
        this.navigation = method_5965(world);
    }

    @Override
    protected void method_26827(Map<class_6880<class_1320>, Double> attributes) {
        super.method_26827(attributes);
        attributes.put(class_5134.field_23717, 16.0);
    }

    /** createNavigation */
    protected class_1408 method_5965(class_1937 world) {
        return new class_1409(this, world);
    }

    /** getNavigation */
    public class_1408 method_5942() { return navigation; }

    /** getMoveControl */
    public class_1335 method_5962() { return moveControl; }

    /** getLookControl */
    public class_1333 method_5988() { return lookControl; }

    /** getJumpControl */
    public class_1334 method_5993() { return jumpControl; }

    /** getTarget */
    public class_1309 method_5968() { return target; }

    /** setTarget */
    public void method_5980(class_1309 target) { this.target = target; }

    /** setPersistent */
    public void method_5971() { this.persistent = true; }

    /** isPersistent */
    public boolean method_17326() { return persistent; }

    /** setAiDisabled */
    public void method_5977(boolean aiDisabled) { this.aiDisabled = aiDisabled; }

    /** isAiDisabled */
    public boolean method_5987() { return aiDisabled; }

    /** setBaby */
    public void method_7217(boolean baby) { this.baby = baby; }

    @Override
    public boolean method_6109() { return baby; }

    /** tickNewAi: goals, navigation, mobTick, then the controls. */
    @Override
    protected void method_6023() {
        if (aiDisabled) return;
        tickGoals();
        navigation.method_6360();
        method_5958();
        moveControl.method_6240();
        lookControl.method_6231();
        jumpControl.method_6234();
    }

    /** The goals of the kind (targeting, attacking); vanilla runs them from the goal selectors. */
    protected void tickGoals() {
        if (target != null && (!target.method_5805() || target.method_37908() != method_37908())) target = null;
    }

    /** mobTick: the kind's own thinking each tick. */
    protected void method_5958() {
    }

    /** interact: right-clicking the mob goes to interactMob. */
    @Override
    public class_1269 method_5688(class_1657 player, class_1268 hand) {
        if (!method_5805()) return class_1269.field_5811;
        return method_5992(player, hand);
    }

    /** interactMob */
    protected class_1269 method_5992(class_1657 player, class_1268 hand) {
        return class_1269.field_5811;
    }

    /**
     * convertTo(EntityType, keepEquipment): replaces this mob with a new one of the type at the same place,
     * keeping name, baby state, AI and persistence (and equipment when asked); null once removed.
     */
    public <T extends class_1308> T method_29243(class_1299<T> entityType, boolean keepEquipment) {
        if (method_31481()) return null;
        T converted = entityType.method_5883(method_37908());
        if (converted == null) return null;
        converted.method_5808(method_23317(), method_23318(), method_23321(), method_36454(), method_36455());
        converted.method_7217(method_6109());
        converted.method_5977(method_5987());
        if (method_16914()) {
            converted.method_5665(method_5797());
            converted.method_5880(method_5807());
        }
        if (method_17326()) converted.method_5971();
        converted.method_5684(method_5655());
        if (keepEquipment) {
            for (class_1304 slot : class_1304.values()) {
                class_1799 stack = method_6118(slot);
                if (!stack.method_7960()) {
                    converted.method_5673(slot, stack.method_7972());
                    method_5673(slot, class_1799.field_8037);
                }
            }
        }
        method_37908().method_8649(converted);
        method_31472();
        return converted;
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10556("PersistenceRequired", persistent);
        nbt.method_10556("LeftHanded", leftHanded);
        if (aiDisabled) nbt.method_10556("NoAI", true);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        persistent = nbt.method_10577("PersistenceRequired");
        leftHanded = nbt.method_10577("LeftHanded");
        aiDisabled = nbt.method_10577("NoAI");
    }
}
