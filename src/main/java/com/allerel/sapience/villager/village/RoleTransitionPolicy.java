/*
 * Decides when a villager may switch roles and writes the text shown for a switch. canCommit gates
 * the change on a set of state flags and the current goal. reasonLabel, pendingReadout,
 * chronicleLine and bubbleLine turn a target role and Reason into status, chronicle and speech
 * text, building on roleName and workName. Every text method treats a null Reason as EARNED_FIT.
 */
package com.allerel.sapience.villager.village;

import com.allerel.sapience.villager.goals.Goal;

/** Pure rules and prose for externally grounded re-profession transitions. */
public final class RoleTransitionPolicy {

    public enum Reason {
        VILLAGE_NEED,
        PLAYER_OPPORTUNITY,
        EARNED_FIT,
        CIVIC_DUTY
    }

    private RoleTransitionPolicy() {}

    public static boolean canCommit(boolean adult,
                                    boolean alive,
                                    boolean sleeping,
                                    boolean combat,
                                    boolean escapeWindowOpen,
                                    boolean fleeing,
                                    boolean gathering,
                                    boolean constructing,
                                    boolean crafting,
                                    Goal.Type currentGoal) {
        // Any unsafe or busy flag blocks the switch; with no current goal it is allowed, otherwise
        // only the four idle goals listed below permit it.
        if (!adult || !alive || sleeping || combat || escapeWindowOpen || fleeing
                || gathering || constructing || crafting) return false;
        if (currentGoal != null) {
            return switch (currentGoal) {
                case WANDER, RELAX, SOCIALIZE, GO_HOME -> true;
                default -> false;
            };
        }
        return true;
    }

    public static String reasonLabel(Reason reason) {
        return switch (reason == null ? Reason.EARNED_FIT : reason) {
            case VILLAGE_NEED -> "the village needs this work";
            case PLAYER_OPPORTUNITY -> "a trusted opportunity opened the way";
            case EARNED_FIT -> "their proven skills fit the work";
            case CIVIC_DUTY -> "the village entrusted them with civic duty";
        };
    }

    public static String pendingReadout(VillageManager.VillageRole target,
                                        Reason reason,
                                        boolean stableEnough) {
        // Example: FARMER, VILLAGE_NEED and stable give "Farmer: the village needs this work;
        // waiting for a safe handover".
        return roleName(target) + ": " + reasonLabel(reason) + "; "
            + (stableEnough ? "waiting for a safe handover" : "building a stable case");
    }

    public static String chronicleLine(String villagerName,
                                       VillageManager.VillageRole from,
                                       VillageManager.VillageRole to,
                                       Reason reason) {
        // A null or blank name becomes "A villager"; any other name is used as given, without
        // trimming.
        String who = villagerName == null || villagerName.isBlank() ? "A villager" : villagerName;
        Reason r = reason == null ? Reason.EARNED_FIT : reason;
        // CIVIC_DUTY returns here and ignores the target role; the throwing case in the switch
        // exists only because the switch must cover every constant, and is never reached.
        if (r == Reason.CIVIC_DUTY) {
            return who + " stepped from " + workName(from) + " into village leadership.";
        }
        return switch (r) {
            // Example: "Ann" moving from MINER to FARMER for VILLAGE_NEED gives "Ann left mining
            // to take up farming because the village needed another farmer."
            case VILLAGE_NEED -> who + " left " + workName(from) + " to take up "
                + workName(to) + " because the village needed another "
                + roleName(to).toLowerCase(java.util.Locale.ROOT) + ".";
            case PLAYER_OPPORTUNITY -> who + " moved from " + workName(from) + " into "
                + workName(to) + " after a trusted opportunity opened the way.";
            case EARNED_FIT -> who + " left " + workName(from) + " to take up "
                + workName(to) + " after proving better suited to it.";
            case CIVIC_DUTY -> throw new IllegalStateException("handled above");
        };
    }

    public static String bubbleLine(VillageManager.VillageRole to, Reason reason) {
        Reason r = reason == null ? Reason.EARNED_FIT : reason;
        return switch (r) {
            case VILLAGE_NEED -> "The village needs another "
                + roleName(to).toLowerCase(java.util.Locale.ROOT) + ". I'll take the work.";
            case PLAYER_OPPORTUNITY -> "That opportunity opened a path. I'll take up "
                + workName(to) + ".";
            case EARNED_FIT -> "I've proved myself at " + workName(to) + ". It's time I took the work.";
            // The civic line never mentions the target role.
            case CIVIC_DUTY -> "They've trusted me to lead. I won't take that lightly.";
        };
    }

    public static String roleName(VillageManager.VillageRole role) {
        if (role == null) return "Citizen";
        // Lower-cases the constant, turns underscores into spaces and capitalises the first
        // letter, e.g. WOODCUTTER gives "Woodcutter"; null reads as "Citizen".
        String name = role.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public static String workName(VillageManager.VillageRole role) {
        // Null and CITIZEN share the wording "village life".
        if (role == null) return "village life";
        return switch (role) {
            case LEADER -> "village leadership";
            case FARMER -> "farming";
            case BUILDER -> "building";
            case WARRIOR -> "village defence";
            case MINER -> "mining";
            case WOODCUTTER -> "woodcutting";
            case TRADER -> "trade";
            case CITIZEN -> "village life";
        };
    }
}
