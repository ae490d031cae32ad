/*
 * Tests the lifecycle of Goal. Each type has its own tick budget, and tick ages a goal whether or
 * not activate was called. complete and abandon freeze ageing until activate revives the goal, and
 * calling activate on a goal already underway keeps its age. Context is a key-value map set
 * through the chaining withContext, and two goals with equal type and priority still count as
 * distinct.
 */
package com.allerel.sapience.villager.goals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class GoalTest {

    private static void tick(Goal goal, int times) {
        for (int i = 0; i < times; i++) goal.tick();
    }

    @Test
    void expiresExactlyWhenItsTypeBudgetIsUsedUp() {
        Goal flee = new Goal(Goal.Type.FLEE_DANGER).withPriority(1.4f);
        flee.activate();
        // After maxTicks minus one ticks the goal is still live and the very next tick expires it,
        // so expiry happens exactly when the tick count reaches the budget.
        tick(flee, flee.getMaxTicks() - 1);
        assertFalse(flee.isExpired());
        flee.tick();
        assertTrue(flee.isExpired());
        // Long jobs get budgets the planner can weigh against the time left in a phase.
        assertTrue(new Goal(Goal.Type.BUILD).getMaxTicks() > flee.getMaxTicks());
    }

    @Test
    void reactivatingAKeptGoalKeepsItsAgeSoItStillExpires() {
        Goal confront = new Goal(Goal.Type.CONFRONT);
        confront.activate();
        tick(confront, 40);
        confront.activate();                       // re-confirmed by the next planning pass
        assertEquals(40, confront.getTicksActive());
        // Only the budget left after the 40 kept ticks is needed to expire the goal, which shows
        // the second activate did not reset the count.
        tick(confront, confront.getMaxTicks() - 40);
        assertTrue(confront.isExpired());
    }

    @Test
    void aDirectlyInstalledGoalAgesBeforeActivation() {
        Goal store = new Goal(Goal.Type.STORE_ITEMS).withPriority(0.9f);
        // Ticks accumulate even though activate was never called, so the count is 3 while isActive
        // stays false.
        tick(store, 3);
        assertFalse(store.isActive());
        assertEquals(3, store.getTicksActive());
    }

    @Test
    void completedOrAbandonedGoalsStopAgingUntilRevived() {
        Goal done = new Goal(Goal.Type.FARM);
        done.activate();
        tick(done, 5);
        done.complete();
        // Five more ticks after complete leave the count at 5, so a completed goal no longer ages.
        tick(done, 5);
        assertFalse(done.isActive());
        assertEquals(5, done.getTicksActive());

        Goal dropped = new Goal(Goal.Type.SOCIALIZE);
        dropped.activate();
        tick(dropped, 7);
        dropped.abandon();
        tick(dropped, 7);
        assertEquals(7, dropped.getTicksActive());
        dropped.activate();                        // a kept commitment restored by the brain
        assertTrue(dropped.isActive());
        // Once reactivated, ageing resumes from the frozen 7 and reaches 8 after one tick.
        dropped.tick();
        assertEquals(8, dropped.getTicksActive());
    }

    @Test
    void contextChainsOnTheSameGoalAndNullClearsAKey() {
        UUID friend = UUID.randomUUID();
        Goal goal = new Goal(Goal.Type.CONSOLE).withPriority(0.66f);
        // withContext returns the same instance so calls can chain; a null value removes the key,
        // and a key that was never set also reads as null.
        assertSame(goal, goal.withContext("target", friend));
        assertEquals(friend, goal.getContextValue("target"));
        goal.withContext("target", null);
        assertNull(goal.getContextValue("target"));
        assertNull(goal.getContextValue("for"));
    }

    @Test
    void goalsAreDistinctIntentionsEvenWithEqualTypeAndPriority() {
        Goal a = new Goal(Goal.Type.FARM).withPriority(0.5f);
        Goal b = new Goal(Goal.Type.FARM).withPriority(0.5f);
        // Equality is by identity rather than by type and priority, so two identical-looking goals
        // can be held side by side.
        assertNotEquals(a, b);
    }
}
