package com.allerel.sapience.villager.goals;

import java.util.HashMap;
import java.util.Map;

/**
 * One thing a villager means to do: a {@link Type}, a priority the planner scores and compares,
 * named context values (a target, a partner, the goal a prerequisite serves) and a life that is
 * counted in ticks. A goal runs out after its type's tick budget, so a goal that never succeeds
 * is eventually given up instead of being pursued forever.
 *
 * <p>Goals are compared by identity: two goals of the same type are different intentions.</p>
 */
public class Goal {

    /**
     * What the villager is trying to do. Each type carries a tick budget: how long one attempt
     * may run before it counts as expired. Long jobs (BUILD, MINE, CHOP_WOOD) have budgets large
     * enough that the planner damps them late in a schedule phase; reflexive goals (FLEE_DANGER,
     * PICK_UP_ITEMS) are short and are renewed while their cause remains.
     */
    public enum Type {
        EAT(400),
        FIND_FOOD(1200),
        SLEEP(12000),            // a whole night: the sleep phase is 10,500 ticks long
        FLEE_DANGER(200),        // short watchdog, renewed while a threat remains
        SOCIALIZE(1200),
        TRADE(1200),
        EXPLORE(1200),
        INVESTIGATE(600),
        PATROL(2400),
        DEFEND_VILLAGE(1200),
        FIGHT(600),
        FARM(1800),
        MINE(2400),
        CHOP_WOOD(2400),
        BUILD(3600),
        WORK(1800),
        GATHER_RESOURCES(1800),
        CRAFT(600),
        PICK_UP_ITEMS(300),
        HELP_FRIEND(600),
        CARE_FOR_CHILD(1200),
        CONSOLE(600),
        FOLLOW_PLAYER(1200),
        SEEK_HELP(600),
        AVOID_ENEMY(400),
        CONFRONT(400),           // the script speaks at tick 40 and lingers past tick 80
        SEEK_REVENGE(600),
        COURT(1200),
        MARRY(1200),
        MOURN(1200),
        CELEBRATE(1200),
        LEARN_SKILL(1200),
        GO_HOME(1200),
        SEEK_SHELTER(1200),
        STORE_ITEMS(600),
        RELAX(1200),
        WANDER(600);

        /** Ticks one attempt at this goal may run before it expires. */
        private final int maxTicks;

        Type(int maxTicks) {
            this.maxTicks = maxTicks;
        }
    }

    private final Type type;
    private float priority;
    /** Named values the executor needs (e.g. "target" → UUID, "for" → the goal a prerequisite serves). */
    private final Map<String, Object> context = new HashMap<>(4);

    /** Ticks this goal has been pursued; it expires once this reaches the type's budget. */
    private int ticksActive;
    private boolean active;
    /** Set once the goal is completed or abandoned: its life is over and it no longer ages. */
    private boolean ended;

    public Goal(Type type) {
        this.type = type;
    }

    public Type getType() { return type; }

    public float getPriority() { return priority; }

    public void setPriority(float priority) { this.priority = priority; }

    /** Sets the priority and returns this goal, for building a candidate in one expression. */
    public Goal withPriority(float priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Stores a named context value and returns this goal. A null value clears the key, so a later
     * {@link #getContextValue} reads null for it.
     */
    public Goal withContext(String key, Object value) {
        if (value == null) context.remove(key);
        else context.put(key, value);
        return this;
    }

    /** The context value stored under {@code key}, or {@code null} when there is none. */
    public Object getContextValue(String key) {
        return context.get(key);
    }

    /** The tick budget of this goal's type; {@link #isExpired} turns true when it is used up. */
    public int getMaxTicks() { return type.maxTicks; }

    /**
     * Marks the goal as being pursued. Activating a goal that is already active, or reviving a
     * kept commitment, does not reset its age: a goal that is re-confirmed every planning pass
     * must still expire, and scripts keyed to {@link #getTicksActive} must still reach their beat.
     */
    public void activate() {
        active = true;
        ended = false;
    }

    /**
     * One tick of pursuit. A goal installed directly by the brain ages from its first executed
     * tick even before it is activated; a completed or abandoned goal no longer ages.
     */
    public void tick() {
        if (!ended) ticksActive++;
    }

    public boolean isActive() { return active; }

    /** True once the goal has been pursued for its type's whole tick budget. */
    public boolean isExpired() {
        return ticksActive >= type.maxTicks;
    }

    public int getTicksActive() { return ticksActive; }

    /** Ends the goal as achieved. */
    public void complete() {
        end();
    }

    /** Ends the goal unfinished: it failed, expired, or a better goal replaced it. */
    public void abandon() {
        end();
    }

    private void end() {
        active = false;
        ended = true;
    }
}
