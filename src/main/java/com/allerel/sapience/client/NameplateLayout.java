/*
 * Decides which villager name labels to draw, without holding any state. selectVisible always
 * counts the targeted id first. It then walks the in-range, in-front candidates nearest first and
 * adds each one until the cap is reached. A candidate is skipped when its yaw/pitch lane overlaps
 * a label already placed. shouldShow then tests one villager against that set, and the targeted id
 * passes even without it.
 */
package com.allerel.sapience.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** Pure screen-space eligibility policy for locally drawn villager names. */
public final class NameplateLayout {
    /**
     * Squared so it compares directly with distanceSq without a square root: 24 × 24 = 576.
     */
    public static final double PASSIVE_RADIUS_SQ = 24.0 * 24.0;
    /**
     * The targeted id counts toward this cap, so with a target set at most two other labels are
     * added.
     */
    public static final int MAX_VISIBLE_LABELS = 3;

    private NameplateLayout() {}

    public record Candidate(UUID id, double distanceSq, boolean inFront, double yawDeg, double pitchDeg) {
        /**
         * Leaves both angles NaN; screenLanesOverlap then never reports an overlap for this
         * candidate, so only distance and cap limit it.
         */
        public Candidate(UUID id, double distanceSq, boolean inFront) {
            this(id, distanceSq, inFront, Double.NaN, Double.NaN);
        }
    }

    public static Set<UUID> selectVisible(Collection<Candidate> candidates, UUID targetedId) {
        LinkedHashSet<UUID> selected = new LinkedHashSet<>();
        ArrayList<Candidate> occupiedLanes = new ArrayList<>();
        // Added even when the target is absent from candidates or candidates is empty, so the
        // result always holds a non-null target.
        if (targetedId != null) selected.add(targetedId);
        if (candidates == null || candidates.isEmpty()) return selected;
        Candidate target = candidates.stream()
                .filter(candidate -> candidate != null && targetedId != null && targetedId.equals(candidate.id()))
                .findFirst().orElse(null);
        // The target blocks a lane only if it was found among the candidates with its angles.
        if (target != null) occupiedLanes.add(target);
        candidates.stream()
                .filter(candidate -> candidate != null && candidate.id() != null && Double.isFinite(candidate.distanceSq()))
                .filter(candidate -> candidate.distanceSq() <= PASSIVE_RADIUS_SQ && candidate.inFront())
                .filter(candidate -> !candidate.id().equals(targetedId))
                .sorted(Comparator.comparingDouble(Candidate::distanceSq).thenComparing(Candidate::id))
                .forEach(candidate -> {
                    if (selected.size() >= MAX_VISIBLE_LABELS) return;
                    // Compared against every label placed so far, including the target, not just
                    // the previous one.
                    if (occupiedLanes.stream().anyMatch(existing -> screenLanesOverlap(existing, candidate))) return;
                    selected.add(candidate.id());
                    occupiedLanes.add(candidate);
                });
        return selected;
    }

    static boolean screenLanesOverlap(Candidate a, Candidate b) {
        if (a == null || b == null || !Double.isFinite(a.yawDeg()) || !Double.isFinite(a.pitchDeg())
                || !Double.isFinite(b.yawDeg()) || !Double.isFinite(b.pitchDeg())) return false;
        // Wraps the yaw difference into the shorter arc, e.g. 358 and 2 give 356, then min(356, 4)
        // = 4, which overlaps.
        double yaw = Math.abs(a.yawDeg() - b.yawDeg()) % 360.0;
        yaw = Math.min(yaw, 360.0 - yaw);
        return yaw < 8.0 && Math.abs(a.pitchDeg() - b.pitchDeg()) < 4.0;
    }

    /** The targeted villager's label always shows; others only when selected as visible. */
    public static boolean shouldShow(UUID villagerId, UUID targetedId, Set<UUID> visible) {
        // A null id is never shown, even when targetedId is also null.
        if (villagerId == null) return false;
        return villagerId.equals(targetedId) || (visible != null && visible.contains(villagerId));
    }
}
