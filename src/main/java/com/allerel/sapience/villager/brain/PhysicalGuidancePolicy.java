/*
 * Decides whether an adult may start leading a child to an exact shelter at dark, and then, on
 * each beat, whether the guide advances, waits, finishes or cancels. Both checks share a 12-block
 * limit, which is 144 when squared.
 */
package com.allerel.sapience.villager.brain;

/** Pure guide-admission and per-beat pacing. The spatial facts are supplied by the caller. */
public final class PhysicalGuidancePolicy {
    private PhysicalGuidancePolicy() {
    }

    public enum Pace {
        ADVANCE_TO_SHELTER,
        WAIT_FOR_CHILD,
        COMPLETE,
        CANCEL
    }

public static boolean mayStart(
boolean guideIsAdult,
boolean targetIsChild,
boolean dark,
boolean sameVillage,
boolean childAlreadySheltered,
boolean guideSafe,
boolean childSafe,
boolean exactShelterExists,
double separationSquared
) {
return guideIsAdult
&& targetIsChild
&& dark
&& sameVillage
&& !childAlreadySheltered
&& guideSafe
&& childSafe
&& exactShelterExists
&& Double.isFinite(separationSquared)
&& separationSquared <= 144.0D;
}

public static Pace pace(boolean childSheltered, boolean guideSafe, boolean childSafe, double separationSquared) {
// Reaching shelter completes the guidance before any safety or distance check runs.
if (childSheltered) {
return Pace.COMPLETE;
}
if (!guideSafe || !childSafe || !Double.isFinite(separationSquared) || separationSquared > 144.0D) {
return Pace.CANCEL;
}
// Within 3 blocks (9 squared) the guide advances. At 4 blocks (16) it waits for the child.
return separationSquared > 9.0D ? Pace.WAIT_FOR_CHILD : Pace.ADVANCE_TO_SHELTER;
}
}
