/*
 * Maps a ritual and one villager's circumstances to a single attendance reason, or NONE. Shared
 * gates reject anyone outside the community, out of range, in sleeping hours or not
 * survival-ready, then each ritual checks its reasons in a fixed priority.
 */
package com.allerel.sapience.villager.religion;

/**
 * Decides whether an idle villager should attend a religious ritual, and for what reason.
 */
public final class RitualParticipationPolicy {
    private RitualParticipationPolicy() {}

    public enum Reason { BEREAVED, CLOSE_SUPPORTER, CIVIC_DUTY, HARVEST_WORKER, SEEKING_COMPANY, NONE }

    public static Reason decide(ReligionSystem.Ritual ritual, boolean sameCommunity, boolean withinTravelRange,
                                boolean sleepingHours, boolean survivalReady, boolean familyOfSubject,
                                float subjectDisposition, boolean civicLeader, boolean farmer,
                                float socialSatisfaction, float extraversion) {
        // The null check must come before the switch, which would throw on a null ritual.
        if (ritual == null || !sameCommunity || !withinTravelRange || sleepingHours || !survivalReady) return Reason.NONE;
        return switch (ritual) {
            // Family outranks disposition, which outranks civic role: a non-family villager at
            // 0.25 is CLOSE_SUPPORTER, while one at 0.24 falls through to the civic check.
            case FUNERAL_RITES -> familyOfSubject ? Reason.BEREAVED
                : subjectDisposition >= 0.25F ? Reason.CLOSE_SUPPORTER
                : civicLeader ? Reason.CIVIC_DUTY : Reason.NONE;
            // Company-seeking needs both conditions, e.g. satisfaction 0.5 with extraversion 0.4
            // qualifies.
            case HARVEST_FESTIVAL -> farmer ? Reason.HARVEST_WORKER
                : civicLeader ? Reason.CIVIC_DUTY
                : socialSatisfaction < 0.55F && extraversion >= 0.35F ? Reason.SEEKING_COMPANY : Reason.NONE;
            // Any other ritual only draws civic leaders.
            default -> civicLeader ? Reason.CIVIC_DUTY : Reason.NONE;
        };
    }
}
