package com.allerel.sapience.villager.social;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/**
 * Decision helpers for converted witch continuity.
 */
public final class WitchContinuity {
    public static final int MAX_REMEMBERED_BONDS = 32;

    private WitchContinuity() {
    }

    /**
     * Select the bounded bond memory. The followed player is always first,
     * followed by the strongest friend and close-friend ties. Other
     * relationship types never enter this list.
     */
    public static List<UUID> selectRememberedBonds(Collection<Relationship> relationships, UUID followedPlayer) {
        LinkedHashSet<UUID> selected = new LinkedHashSet<>();
        // The insertion-ordered set keeps the followed player at index 0 and drops repeated ids.
        if (followedPlayer != null) selected.add(followedPlayer);
        List<Relationship> friends = new ArrayList<>();
        if (relationships != null) {
            for (Relationship relationship : relationships) {
                if (relationship == null) continue;
                Relationship.Type type = relationship.getType();
                if (type == Relationship.Type.FRIEND || type == Relationship.Type.CLOSE_FRIEND) {
                    friends.add(relationship);
                }
            }
        }
        // Highest disposition first; equal dispositions fall back to ascending entity id, so the
        // selection does not depend on the input order.
        friends.sort(Comparator.comparingDouble(Relationship::getOverallDisposition).reversed()
                .thenComparing(Relationship::getEntityId));
        for (Relationship friend : friends) {
            // The cap counts the followed player, so at most 31 friends fit beside one. A friend
            // who is also the followed player is not stored twice and does not use up a slot.
            if (selected.size() >= MAX_REMEMBERED_BONDS) break;
            selected.add(friend.getEntityId());
        }
        // Unmodifiable copy in insertion order.
        return List.copyOf(selected);
    }

    /**
     * Remembered targets are always refused; community targets are refused
     * only once the village has accepted the witch.
     */
    public static boolean shouldRefuseTarget(boolean sapienceEnabled, boolean convertedWitch,
                                             boolean remembersTarget, boolean villageAccepted,
                                             boolean communityTarget) {
        return sapienceEnabled && convertedWitch
                && (remembersTarget || (villageAccepted && communityTarget));
    }

    /**
     * The iron golem target filter refuses the whole community once the
     * village has accepted the witch.
     */
    public static boolean shouldGolemRefuseTarget(boolean sapienceEnabled, boolean convertedWitch,
                                                 boolean villageAccepted) {
        return sapienceEnabled && convertedWitch && villageAccepted;
    }

    /**
     * Returns whether village-facing threat presentation should be allowed.
     * A direct attack on the observer removes the accepted-guest exemption.
     */
    public static boolean shouldVillageTreatAsThreat(boolean sapienceEnabled, boolean convertedWitch,
                                                     boolean villageAccepted, boolean attackedObserver) {
        // Any missing exemption, or a direct attack on the observer, makes the witch a threat.
        return !sapienceEnabled || !convertedWitch || !villageAccepted || attackedObserver;
    }
}
