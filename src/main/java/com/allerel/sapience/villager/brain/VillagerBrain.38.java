package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.communication.PresentationBudget;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.coordination.TaskClaimRegistry;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.memory.MemoryType;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.social.HumanContinuity;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.spatial.SpatialQuery;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_9334;

public class VillagerBrain {

    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    private final HumanContinuity humanContinuity;
    final PerceptionSystem perception;
    final VillagerInventory inventory;
    private final GatheringSystem gatheringSystem;
    final PsychologySystem psychologySystem;
    final ConsolationBehavior consolation;
    private final VillagerForaging foraging;
    final VillagerSpeech speech;

    Goal currentGoal;
    private String currentState = "idle";
    private UUID physicalGuideId;
    private class_2338 physicalGuidanceTarget;
    /**
     * Long.MIN_VALUE means no window, so the expiry check fails for any non-negative now.
     */
    private long physicalGuidanceUntil = Long.MIN_VALUE;

    private boolean driveReceivedPhysicalGuidance(long now) {
        if (physicalGuideId == null || physicalGuidanceTarget == null) {
            return false;
        }
        // The guidance window is valid only while now lies in [until - 120, until). A negative
        // now, an expired window, or one set more than 120 ahead all end guidance. For example,
        // with until = 1000, now = 870 gives 130 and is cleared, while now = 900 continues.
        if (now < 0 || now >= physicalGuidanceUntil
                || physicalGuidanceUntil - now > 120 || !villager.method_6109()
                || !safeForPhysicalGuidance()) {
            clearPhysicalGuidanceFrom(physicalGuideId);
            return false;
        }
        VillagerBrain guide = SmartVillagerManager.getInstance().getBrain(physicalGuideId);
        UUID target = guide != null && guide.currentGoal != null
                ? (UUID) guide.currentGoal.getContextValue("target") : null;
        // Guidance continues only while the guide is loaded, is in the same world object, targets
        // this villager, shares its village, and still picks the same shelter. Any mismatch drops
        // the state instead of following a stale target.
        if (guide == null || guide.villager.method_37908() != villager.method_37908()
                || !villager.method_5667().equals(target)
                || !VillageManager.getInstance().sameVillage(villager.method_5667(),
                physicalGuideId)
                || !physicalGuidanceTarget.equals(guide.exactGuidanceShelter(villager))) {
            clearPhysicalGuidanceFrom(physicalGuideId);
            return false;
        }
        boolean sheltered = VillageManager.getInstance().isInCompletedHome(
                villager.method_24515());
        PhysicalGuidancePolicy.Pace pace = PhysicalGuidancePolicy.pace(sheltered,
                guide.safeForPhysicalGuidance(), safeForPhysicalGuidance(),
                villager.method_5858(guide.villager));
        // COMPLETE and CANCEL both end guidance; every other pace keeps following.
        if (pace == PhysicalGuidancePolicy.Pace.COMPLETE
                || pace == PhysicalGuidancePolicy.Pace.CANCEL) {
            clearPhysicalGuidanceFrom(physicalGuideId);
            return false;
        }
        // Under WAIT_FOR_CHILD the villager heads to the guide's current position rather than the
        // shelter.
        class_2338 movementTarget = pace == PhysicalGuidancePolicy.Pace.WAIT_FOR_CHILD
                ? guide.villager.method_24515()
                : physicalGuidanceTarget;
        if (villager.method_6113()) villager.method_18400();
        riseFromGroundSleep();
        // A path is requested only when the refresh gate allows it, and a failed path start ends
        // guidance.
        if (fixedPathRefreshReady(20)) {
            if (!startSafePathTo(movementTarget, 1, 0.62)) {
                clearPhysicalGuidanceFrom(physicalGuideId);
                return false;
            }
        }
        villager.method_5988().method_6226(guide.villager, 30, 30);
        currentState = "following " + guide.displayName() + " to shelter";
        return true;
    }

    // ==================== RECIPROCAL FOOD FLOW ====================

    private boolean shouldSeekHelp() {
        boolean criticalHunger = needSystem.isCritical(NeedType.HUNGER);
        if (!criticalHunger) return false;
        // The fishing search runs only when gathering is enabled, because && short-circuits.
        boolean directFoodRoute = hasReachableFood(inventory.hasAnyFood(),
                memoryBank.recallLocation("food_source") != null,
                foraging.hasForageableNearby(),
                larderHasFood(), SapienceConfig.get().enableGathering
                        && gatheringSystem.hasFishingSpot(foodFishingSearchRange(true)));
        // Arguments are evaluated before the call, so findHelper scans nearby villagers whenever
        // hunger is critical, even if a direct route exists.
        return shouldAskForEmergencyFood(criticalHunger, directFoodRoute, findHelper() != null);
    }

    /** Ask for food only when starving, with no direct way to food, and with a donor nearby. */
    public static boolean shouldAskForEmergencyFood(boolean criticalHunger,
                                                    boolean hasDirectFoodRoute,
                                                    boolean ableDonorNearby) {
        return criticalHunger && !hasDirectFoodRoute && ableDonorNearby;
    }

    /** A donor needs at least four food items and some agreeableness to share. */
    public static boolean canOfferEmergencyFood(int foodCount, float agreeableness) {
        // For example, 4 items at agreeableness 0.25 qualifies, but 3 items does not. Since the
        // gift is 2 items, an eligible donor keeps at least 2.
        return foodCount >= 4 && agreeableness >= 0.25F;
    }

    /**
     * The score is 1 + disposition, and relations below -0.1 are skipped, so every eligible donor
     * scores at least 0.9 and beats the initial 0. An unknown relationship counts as 0. Ties keep
     * the first villager found.
     */
    private class_1646 findHelper() {
        class_1646 best = null; float bestScore = 0;
        for (class_1646 v : perception.getNearbyVillagers(16.0)) {
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(v);
            if (other == null || !canOfferEmergencyFood(other.inventory.countFood(),
                    other.personality.getAgreeableness())) continue;
            Relationship rel = socialNetwork.get(v.method_5667());
            float disp = rel != null ? rel.getOverallDisposition() : 0;
            if (disp < -0.1f) continue;
            float score = 1.0f + disp;
            if (score > bestScore) { bestScore = score; best = v; }
        }
        return best;
    }

    /**
     * Returns 0.1 with no helper, 0.0 while approaching, 0.5 when food was received and 0.2 when
     * the handover failed.
     */
    private float executeSeekHelp() {
        class_1646 helper = findHelper();
        if (helper == null) return 0.1f;
        if (villager.method_5739(helper) > 3) {
            // The move order and the plea repeat when navigation is idle or on every fifth time
            // value.
            if (villager.method_5942().method_6357() || villager.method_37908().method_8510() % 5 == 0) {
                villager.method_5942().method_6335(helper, 0.7);
                if (SapienceConfig.get().enableSpeech)
                    speech.say(villager, "Please, can you spare some food?", emotionState);
            }
            return 0.0f;
        }
        villager.method_5988().method_6226(helper, 30, 30);
        VillagerBrain other = SmartVillagerManager.getInstance().getBrain(helper);
        if (other == null) return 0.1f;
        // This is rechecked at handover because the donor's food may have changed since findHelper
        // ran.
        if (canOfferEmergencyFood(other.inventory.countFood(),
                other.personality.getAgreeableness())) {
            class_1799 food = other.inventory.getMealFood();
            if (!food.method_7960()) {
                class_1799 gift = other.inventory.removeItem(food.method_7909(), 2);
                // Rewards apply only if a non-empty stack actually left the donor.
                if (!gift.method_7960()) {
                    inventory.addOrDrop(gift);
                    needSystem.satisfy(NeedType.HUNGER, 0.3f);
                    socialNetwork.getOrCreate(helper.method_5667()).onGift(0.5f);
                    other.socialNetwork.getOrCreate(villager.method_5667()).onPositiveInteraction(0.2f);
                    psychologySystem.addLoyalty(helper.method_5667(), 0.3f);
                    emotionState.trigger(Emotion.TRUST, 0.4f);
                    emotionState.trigger(Emotion.JOY, 0.2f);
                    other.needSystem.satisfy(NeedType.PURPOSE, 0.05f);
                    other.emotionState.trigger(Emotion.JOY, 0.15f);
                    memoryBank.store(new Memory(MemoryType.SOCIAL,
                            Memory.EventKind.HELPED_WHEN_STARVING,
                            Memory.Provenance.FIRSTHAND,
                            "helped_when_starving", villager.method_37908().method_8510(),
                            villager.method_24515(), helper.method_5667(), Emotion.TRUST, 0.9f));
                    // The repayment line is spoken only when acknowledgeEmergencyAid returns true.
                    if (humanContinuity.acknowledgeEmergencyAid(
                            helper.method_5667(), villager.method_37908().method_8510()))
                        speech.say(villager, "I'll repay the food when I can.",
                                emotionState, true);
                    if (villager.method_37908() instanceof class_3218 sw)
                        PresentationBudget.emitParticle(sw, villager.method_24515(),
                                class_2398.field_11201, PresentationBudget.Priority.SOCIAL,
                                villager.method_23317(), villager.method_23318() + 2, villager.method_23321(), 3,
                                0.4, 0.3, 0.4, 0.0);
                    return 0.5f;
                }
            }
        }
        emotionState.trigger(Emotion.SADNESS, 0.1f);
        return 0.2f;
    }

    // ==================== GRIEF CONSOLATION ====================

    /** Weight of a grief stage for consolation; stages outside active grief weigh nothing. */
    public static float griefStageWeight(PsychologySystem.GriefStage stage) {
        return switch (stage) {
            case DENIAL -> 0.4f;
            case ANGER -> 0.6f;
            case BARGAINING -> 0.7f;
            case DEPRESSION -> 1.0f;
            // Stages outside active grief fall here and weigh nothing.
            default -> 0.0f;
        };
    }

    public static float consoleDistressDepth(float stageWeight, float sadness, float fear) {
        // Uses the strongest of the three signals. For example, ANGER (0.6), sadness 0.3 and fear
        // 0.8 give 0.8.
        return Math.max(stageWeight, Math.max(sadness, fear));
    }

    /** Disposition is floored at 0.1 so distress still draws consolation from weak relations. */
    public static float consoleScore(float disp, float distressDepth) {
        // For example, disposition -0.5 with depth 0.8 gives 0.1 * 0.8 = 0.08, while 0.6 gives
        // 0.48.
        return Math.max(0.1f, disp) * distressDepth;
    }

    // ==================== DEBUG HOOKS ====================

    /** Drops nearby-entity caches so later perception calls re-scan. */
    public void debugRefreshPerception() { perception.invalidateNearbyCache(); }

    /** Delegates griever lookup to the consolation behavior. */
    public UUID debugFindGriever() { return consolation.debugFindGriever(); }

    /** Drives one beat of consolation against the given griever. */
    public void debugConsoleBeat(UUID grieverId) { consolation.debugConsoleBeat(grieverId); }

    // ==================== UTILITIES ====================

    private class_1542 nearestDroppedItem(double range, boolean foodOnly) {
        class_1542 best = null; double bd = Double.MAX_VALUE;
        UUID self = villager.method_5667();
        long now = villager.method_37908().method_8510();
        TaskClaimRegistry claims = TaskClaimRegistry.get();
        // Picks the nearest eligible item and breaks distance ties by UUID, so the choice does not
        // depend on entity iteration order.
        for (class_1297 e : villager.method_37908().method_8335(villager, villager.method_5829().method_1014(range))) {
            if (!(e instanceof class_1542 ie) || !ie.method_5805()) continue;
            if (foodOnly && !ie.method_6983().method_57826(class_9334.field_50075)) continue;
            // Skip submerged items unless the villager is in water itself.
            if (ie.method_5869() && !villager.method_5799()) continue;
            // Skip items another villager has claimed.
            if (claims.isEntityClaimedByOther(ie.method_5667(), self, now)) continue;
            double d = villager.method_5858(ie);
            // A candidate replaces the current best only if it orders strictly before it.
            if (best != null && SpatialQuery.byDistanceThenUuid(
                    d, ie.method_5667(), bd, best.method_5667()) >= 0) continue;
            bd = d; best = ie;
        }
        // Only the winner is claimed, for 60 from now, so other villagers skip it in their own
        // scans.
        if (best != null) claims.tryClaimEntity(best.method_5667(), self, now, 60);
        return best;
    }

    private void scanForItems() {
        if (inventory.isFull()) return;
        class_238 box = villager.method_5829().method_1014(1.25);
        List<class_1542> nearby = new ArrayList<>();
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (e instanceof class_1542 ie && ie.method_5805()) nearby.add(ie);
        }
        // Nearest stacks go first, so they get inventory space before farther ones.
        nearby.sort((a, b) -> SpatialQuery.byDistanceThenUuid(villager.method_5858(a), a.method_5667(),
                villager.method_5858(b), b.method_5667()));
        for (class_1542 ie : nearby) {
            class_1799 ws = ie.method_6983();
            int before = ws.method_7947();
            // Relies on addItem shrinking the passed stack; the before/after count shows how much
            // was absorbed.
            inventory.addItem(ws);
            // Remove fully absorbed entities; update partly absorbed ones.
            if (ws.method_7960()) ie.method_31472();
            else if (ws.method_7947() != before)
                ie.method_6979(ws);
            // Purpose rises only when at least part of a stack was taken.
            if (ws.method_7947() != before || ws.method_7960())
                needSystem.satisfy(NeedType.PURPOSE, 0.02f);
        }
    }
}
