/*
 * Turns a goal type into short English phrases for speech and prompts: intentLabel gives a
 * progressive phrase describing what the villager is doing, goalVerb gives a phrase that can
 * follow "to", and weighLabel gives a compact lowercase name. None of the methods keeps state.
 */
package com.allerel.sapience.villager.brain;

import com.allerel.sapience.villager.goals.Goal;

/**
 * Shared English labels for an intention.
 */
public final class GoalSpeechLabels {

    private GoalSpeechLabels() {
    }

    public static String intentLabel(Goal.Type t) {
        // With no default branch, this switch expression must cover every Goal.Type constant, so
        // adding a constant fails to compile until it gets a label; several types share one label.
        return switch (t) {
            case EAT, FIND_FOOD -> "looking for food";
            case SLEEP -> "settling down to sleep";
            case FLEE_DANGER -> "fleeing danger";
            case SOCIALIZE, TRADE -> "looking for company";
            case EXPLORE, INVESTIGATE -> "exploring";
            case PATROL -> "patrolling";
            case DEFEND_VILLAGE, FIGHT -> "on alert";
            case FARM -> "looking for crops";
            case MINE -> "searching for ore";
            case CHOP_WOOD -> "searching for timber";
            case BUILD, WORK, GATHER_RESOURCES -> "looking for work";
            case CRAFT -> "preparing to craft";
            case PICK_UP_ITEMS -> "collecting supplies";
            case HELP_FRIEND, CARE_FOR_CHILD -> "tending to family";
            case CONSOLE -> "comforting a friend";
            case FOLLOW_PLAYER -> "walking with a friend";
            case SEEK_HELP -> "asking for help";
            case AVOID_ENEMY -> "keeping their distance";
            case CONFRONT -> "confronting someone";
            case SEEK_REVENGE -> "out for revenge";
            case COURT, MARRY -> "courting";
            case MOURN -> "mourning";
            case CELEBRATE -> "celebrating";
            case LEARN_SKILL -> "training";
            case GO_HOME, SEEK_SHELTER, STORE_ITEMS -> "heading home";
            case RELAX -> "resting";
            case WANDER -> "wandering";
        };
    }

    public static String goalVerb(Goal.Type t) {
        return switch (t) {
            case FARM -> "tend the crops";
            case MINE -> "mine some stone";
            case CHOP_WOOD -> "gather wood";
            case BUILD -> "build";
            case WORK, GATHER_RESOURCES -> "gather supplies";
            case CRAFT -> "make this";
            // Any type not listed falls back to its enum name with underscores turned into spaces,
            // e.g. FOLLOW_PLAYER becomes "follow player".
            default -> t.name().toLowerCase().replace('_', ' ');
        };
    }

    /** Compact goal label used in the weighing prompt. */
    public static String weighLabel(Goal.Type t) {
        // Unlike goalVerb, underscores are kept, so CHOP_WOOD becomes "chop_wood".
        return t.name().toLowerCase();
    }
}
