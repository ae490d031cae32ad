// Stand-in for Minecraft 1.21.1 entity/mob/HostileEntity (intermediary class_1588): only the members the mod uses.
package net.minecraft;

import java.util.Comparator;
import java.util.Map;

/**
 * A hostile mob. Its goals: target the nearest player in survival within its follow range (and, for
 * kinds that hunt them, villagers and iron golems), walk to the target and hit it in reach once every
 * 20 ticks. Kinds that fight from afar override {@link #attackTarget}.
 */
public abstract class class_1588 extends class_1308 {
    private int attackCooldown;

    protected class_1588(class_1299<? extends class_1588> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_26827(Map<class_6880<class_1320>, Double> attributes) {
        super.method_26827(attributes);
        attributes.put(class_5134.field_23721, 2.0);
    }

    /** Whether the kind hunts villagers and iron golems as vanilla zombies and raiders do. */
    protected boolean huntsVillagers() { return false; }

    @Override
    protected void tickGoals() {
        super.tickGoals();
        if (attackCooldown > 0) attackCooldown--;
        class_1937 world = method_37908();
        double range = method_5996(class_5134.field_23717) != null ? method_45325(class_5134.field_23717) : 16.0;
        if (method_5968() == null && field_6012 % 10 == 0) {
            class_1309 best = world.method_8390(class_1309.class, method_5829().method_1014(range),
                            e -> e != this && e.method_5805() && isPrey(e) && method_5858(e) <= range * range)
                    .stream().min(Comparator.comparingDouble(this::method_5858)).orElse(null);
            if (best != null) method_5980(best);
        }
        class_1309 target = method_5968();
        if (target == null) return;
        if (method_5858(target) > range * range * 1.5) {
            method_5980(null);
            return;
        }
        method_5988().method_6226(target, 30.0F, 30.0F);
        attackTarget(target);
    }

    private boolean isPrey(class_1309 e) {
        if (e instanceof class_1657 player) return !player.method_7325() && !player.method_31549().field_7477;
        return huntsVillagers() && (e instanceof class_1646 || e instanceof class_1439);
    }

    /** Walks to the target and hits it in reach. */
    protected void attackTarget(class_1309 target) {
        double reach = method_17681() * 2.0F * method_17681() * 2.0F + target.method_17681();
        double distance = method_5858(target);
        if (distance > reach) {
            if (field_6012 % 10 == 0 || method_5942().method_6357()) method_5942().method_6335(target, 1.0);
            if (method_5942().method_6357()) {
                // The path ends next to the target: close the last stretch directly.
                method_5962().method_6239(target.method_23317(), target.method_23318(), target.method_23321(), 1.0);
            }
        } else if (attackCooldown <= 0) {
            attackCooldown = 20;
            method_6121(target);
        }
    }
}
