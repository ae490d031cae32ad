/*
 * Drives one villager's romantic and family life as a state machine that moves from SINGLE through
 * INTERESTED, COURTING and ENGAGED to MARRIED, advanced by repeated tick calls that dispatch on
 * the current state. Each step reads and updates this villager's SocialNetwork relationships and
 * EmotionState, and asks SmartVillagerManager for other villagers' brains to check their
 * affection, engagement and kinship. A wedding completes when the engaged side reaches its partner
 * and switches both FamilySystems to MARRIED in the same call. A married pair that is housed, fed
 * and safe can then spawn a child whose personality, genome, skills and parent links come from
 * both parents. Counters and cooldowns persist through toNbt and loadFromNbt, while rejection,
 * separation and bereavement feed back into emotions and chronicle entries.
 */
package com.allerel.sapience.villager.family;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.communication.PresentationBudget;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.social.HumanValueShift;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_3218;

/**
 * Family: courtship, marriage, children.
 */
public class FamilySystem {
    /**
     * Owning villager; its UUID, name, world and position are read throughout, and nearby searches
     * are centred on it.
     */
    private final class_1646 villager;
    /**
     * Traits that gate romance: sociability for looking, agreeableness for gifts and wanting
     * children, and all five dimensions for a child's blend.
     */
    private final Personality personality;
    /**
     * This villager's own relationship table; romance thresholds read affection and trust from it,
     * and bonds with parents, children and spouse are written into it.
     */
    private final SocialNetwork social;
    private final EmotionState emotions;

    /**
     * Declared in the usual order of progression; tick dispatches on it, and collapse or
     * bereavement can drop any romantic state back to SINGLE.
     */
    public enum MarriageState { SINGLE, INTERESTED, COURTING, ENGAGED, MARRIED }
    private MarriageState marriageState = MarriageState.SINGLE;
    /**
     * UUID of the current romantic target in every non-SINGLE state; cleared to null whenever the
     * state falls back to SINGLE.
     */
    private UUID partnerId;
    /**
     * UUIDs of this villager's children, without duplicates; addChild and loadFromNbt cap it at
     * MAX_CHILD_RECORDS.
     */
    private final List<UUID> children = new ArrayList<UUID>();
    /**
     * Parent UUIDs set by initParents; either may be null for a villager with no recorded parents.
     */
    private UUID parentA;
    private UUID parentB;
    /**
     * Progress toward engagement; reset to 0 when COURTING begins, so only the increments made in
     * progressCourtship count toward COURTSHIP_THRESHOLD.
     */
    private int courtshipTicks;
    /**
     * Accumulated married time, grown by FAMILY_TICK_STEP per married tick and compared against
     * childDelay.
     */
    private int marriageDuration;
    /**
     * Shared by gifting and by jealousy: either one sets it, and both are blocked until it drops
     * back to 0, one per tick call.
     */
    private int giftCooldown;
    /**
     * Counts down by FAMILY_TICK_STEP per married tick; tryHaveChild refuses while it is positive.
     */
    private int birthCooldown;
    /**
     * Set in tick from agreeableness once the marriage is old enough; cleared after each birth on
     * both parents.
     */
    private boolean wantsChild;
    /** Ticks the partner has been out of range. Grows every family tick
     *  while married/engaged and partner is out of range with no active brain;
     *  resets otherwise. Capped at MAX_SEPARATION_WORRY. */
    private int partnerSeparationTicks;
    /** Cooldown before looking for a new partner after rejection or mourning. */
    private int heartbreakCooldown;

    /**
     * Courtship increments needed before engagement; at pacing 1 each in-range COURTING call adds
     * 1, so 2400 such calls.
     */
    private static final int COURTSHIP_THRESHOLD = 2400;
    // Marriage requires accumulated affection, not just one positive interaction.
    private static final float MARRIAGE_AFFECTION_THRESHOLD = 0.6f;
    // Affection needed to become "interested" (used by lookForPartner).
    private static final float INTEREST_THRESHOLD = 0.35f;
    // Ticks counted per family tick.
    private static final int FAMILY_TICK_STEP = 40;
    /**
     * Counted in tick calls, since heartbreakCooldown falls by one per call.
     */
    private static final int HEARTBREAK_COOLDOWN = 180;
    /**
     * Applied with Math.max in onPartnerDeath, so a longer remaining heartbreak is never
     * shortened.
     */
    private static final int MOURNING_COOLDOWN = 600;
    /**
     * Cap for partnerSeparationTicks; 300 steps of FAMILY_TICK_STEP from 0.
     */
    private static final int MAX_SEPARATION_WORRY = 12000;
    /**
     * Upper bound on stored child UUIDs for both addChild and loading.
     */
    private static final int MAX_CHILD_RECORDS = 256;
    /**
     * Population at or below which bloodlineAtRisk lets blood kin be pursued.
     */
    private static final int INCEST_NECESSITY_POP = 6;
    /**
     * Whether the interest was within range on the previous pursueInterest call, so JOY fires only
     * when the interest comes back into range.
     */
    private boolean interestWasNear;

    /**
     * Keeps references to the shared personality, social network and emotion state; it holds no
     * copies, so changes made here are seen by the rest of the brain.
     */
    public FamilySystem(class_1646 villager, Personality personality,
                        SocialNetwork social, EmotionState emotions) {
        this.villager = villager;
        this.personality = personality;
        this.social = social;
        this.emotions = emotions;
    }

    /**
     * Config pacing floored at 0.1 so childDelay never divides by zero or by a negative value.
     */
    private float pacing() { return Math.max(0.1f, (float) SapienceConfig.get().familyPacing); }

    private int maxChildren() { return SapienceConfig.get().maxChildrenPerFamily; }

    /**
     * Three times 24,000 divided by pacing: pacing 1 gives 72000, pacing 2 gives 36000, and pacing
     * 0.05 is floored to 0.1, giving 720000.
     */
    private long childDelay() { return (long)(24_000 * 3 / pacing()); }

    /**
     * Called on a newborn's FamilySystem right after its brain is registered; records both parents
     * and builds the FAMILY bond to each.
     */
    public void initParents(UUID a, UUID b) {
        this.parentA = a;
        this.parentB = b;
        bondToParent(a);
        bondToParent(b);
    }

    /**
     * Null parents are skipped; otherwise the relationship is created if absent, typed FAMILY and
     * given a 3.0 gift boost.
     */
    private void bondToParent(UUID p) {
        if (p == null) return;
        Relationship r = social.getOrCreate(p);
        r.setType(Relationship.Type.FAMILY);
        r.onGift(3.0f);
    }

    public UUID getParentA() { return parentA; }
    public UUID getParentB() { return parentB; }

    /** Runs one step of courtship, marriage and child planning. */
    public void tick() {
        // These two cooldowns fall by one per call, whereas marriageDuration and birthCooldown
        // move by FAMILY_TICK_STEP.
        if (giftCooldown > 0) giftCooldown--;
        if (heartbreakCooldown > 0) heartbreakCooldown--;

        // At most one state handler runs per call; any transition it makes is handled by the next
        // call, except the MARRIED block below, which reads the updated state.
        switch (marriageState) {
            case SINGLE:
                lookForPartner();
                break;
            case INTERESTED:
                pursueInterest();
                break;
            case COURTING:
                progressCourtship();
                break;
            case ENGAGED:
                prepareWedding();
                break;
            case MARRIED:
                // Maintain marriage bond
                if (partnerId != null) {
                    // Uses get rather than getOrCreate, so the small per-call bond boost applies
                    // only if a relationship record already exists.
                    Relationship rel = social.get(partnerId);
                    if (rel != null) rel.onPositiveInteraction(0.01f);
                    // Love triangle check: look for jealousy
                    class_1646 partner = findVillager(partnerId);
                    if (partner != null) {
                        checkJealousy(partner);
                    }
                }
                break;
        }

        // Checked after the switch, so a wedding completed in this call's prepareWedding starts
        // counting at once.
        if (marriageState == MarriageState.MARRIED) {
            // FAMILY_TICK_STEP ticks elapse per call
            marriageDuration += FAMILY_TICK_STEP;
            if (birthCooldown > 0) birthCooldown -= FAMILY_TICK_STEP;
            // Agreeable villagers want children once the marriage has lasted long enough.
            if (marriageDuration > childDelay() && children.size() < maxChildren()) {
                wantsChild = personality.getAgreeableness() > 0.4f;
            }
            // The config switch blocks births without clearing wantsChild.
            if (wantsChild && SapienceConfig.get().enableChildren) {
                tryHaveChild();
            }
        }
        // Runs on every call whatever the state; it resets its own counter when there is no
        // MARRIED or ENGAGED partner.
        worryAboutAbsentPartner();
    }

    /**
     * When married/engaged and the partner is out of range with no active brain,
     * partnerSeparationTicks grows and triggers missing/worry emotions at fixed
     * thresholds. On return after a long absence, fire warmth/relief emotions.
     */
    private void worryAboutAbsentPartner() {
        // Without a partner, or outside MARRIED and ENGAGED, the counter is held at 0 so no stale
        // absence carries into a later romance.
        if (partnerId == null) { partnerSeparationTicks = 0; return; }
        if (marriageState != MarriageState.MARRIED
                && marriageState != MarriageState.ENGAGED) {
            partnerSeparationTicks = 0; return;
        }
        class_1646 partner = findVillager(partnerId);
        // The 32 limit matches findVillager's search box, so a partner beyond that box is treated
        // as absent too.
        boolean nearby = partner != null && villager.method_5739(partner) < 32;

        if (nearby) {
            // Reunited — relief/warmth if we were apart for a while
            if (partnerSeparationTicks > 2_400) {
                emotions.trigger(Emotion.JOY, 0.4f);
                emotions.trigger(Emotion.TRUST, 0.2f);
            }
            partnerSeparationTicks = 0;
        } else {
            // A partner with an active brain is elsewhere going about their day;
            // only a partner without one counts as truly separated.
            com.allerel.sapience.villager.brain.SmartVillagerManager sm =
                    com.allerel.sapience.villager.brain.SmartVillagerManager.getInstance();
            // A partner with a brain resets the counter without the reunion emotions, even after a
            // long absence.
            if (sm.hasBrain(partnerId)) {
                partnerSeparationTicks = 0;
                return;
            }
            // The previous value lets the cap emotion fire only on the call that reaches the cap,
            // not on every later call that stays there.
            int prevTicks = partnerSeparationTicks;
            partnerSeparationTicks = advanceSeparation(partnerSeparationTicks);
            // Exact matches work because the counter starts at 0 and moves in steps of 40: 2400 is
            // reached after 60 steps and 6000 after 150.
            if (partnerSeparationTicks == 2_400) {
                // Start missing partner noticeably
                emotions.trigger(Emotion.ANTICIPATION, 0.3f);
            } else if (partnerSeparationTicks == 6_000) {
                emotions.trigger(Emotion.FEAR, 0.4f);
                emotions.trigger(Emotion.SADNESS, 0.3f);
            } else if (prevTicks < MAX_SEPARATION_WORRY && partnerSeparationTicks == MAX_SEPARATION_WORRY) {
                // One-time longing emotion only when the cap is first reached.
                emotions.trigger(Emotion.SADNESS, 0.5f);
            }
        }
    }

    /**
     * Returns the next partnerSeparationTicks value, capped at MAX_SEPARATION_WORRY.
     */
    static int advanceSeparation(int currentTicks) {
        // Negative values are clamped to 0 before advancing; at the cap it stays put.
        if (currentTicks >= MAX_SEPARATION_WORRY) return MAX_SEPARATION_WORRY;
        // For example, 11980 becomes min(12000, 12020) = 12000, and a negative -5 becomes 0 + 40 =
        // 40.
        return Math.min(MAX_SEPARATION_WORRY, Math.max(0, currentTicks) + FAMILY_TICK_STEP);
    }

    /** True when partner has been absent long enough that the villager feels genuine worry. */
    public boolean isWorriedAboutPartner() {
        // 6000 ticks is 150 consecutive absent calls from zero.
        return partnerSeparationTicks >= 6_000;
    }

    /** Love triangle: detect if another nearby villager is romantically involved with our partner. */
    private void checkJealousy(class_1646 partner) {
        // A jealousy hit sets giftCooldown to 400, so this check stays quiet, and courtship gifts
        // stay blocked, until that cooldown runs out.
        if (giftCooldown > 0) return;
        com.allerel.sapience.villager.brain.SmartVillagerManager vm =
                com.allerel.sapience.villager.brain.SmartVillagerManager.getInstance();
        // Scans villagers within 10 of this villager but measures their closeness to the partner;
        // the first qualifying rival triggers the reaction and ends the scan.
        for (class_1646 other : getNearbyVillagers(10.0)) {
            if (other == partner) continue;
            double d = partner.method_5739(other);
            if (d < 5.0) {
                // Another villager is very close to our partner — potential rival
                VillagerBrain ob = vm.getBrain(other);
                VillagerBrain pb = vm.getBrain(partner);
                // Closeness alone does not count: either the rival must be pursuing the partner or
                // the partner pursuing the rival, which needs the relevant brain to be loaded.
                boolean otherCourts = ob != null
                        && ob.getFamilySystem().isRomanticallyInterestedIn(partner.method_5667());
                boolean partnerCourts = pb != null
                        && pb.getFamilySystem().isRomanticallyInterestedIn(other.method_5667());
                if (!otherCourts && !partnerCourts) continue;
                emotions.trigger(Emotion.ANGER, 0.2f);
                emotions.trigger(Emotion.SADNESS, 0.15f);
                // The partner relationship takes the blame with a 0.1 negative interaction, if a
                // record exists.
                Relationship rel = social.get(partnerId);
                if (rel != null) rel.onNegativeInteraction(0.1f);
                giftCooldown = 400;
                return;
            }
        }
    }

    /** Affection the given brain holds toward who, or 0 if none. */
    private float fondnessToward(VillagerBrain brain, UUID who) {
        // Reads the other brain's own network, so this is their view of who, not ours.
        Relationship r = brain.getSocialNetwork().get(who);
        return r != null ? r.getAffection() : 0.0f;
    }

    /**
     * Either party can terminate a romantic bond. Returns true if the romance ended.
     */
    private boolean checkRomanticCollapse(Relationship rel) {
        // Captured before any reset so the rejection handler learns whether the romance had
        // reached COURTING or was only INTERESTED.
        boolean wasCourting = marriageState == MarriageState.COURTING
                || marriageState == MarriageState.ENGAGED;
        // my side: affection fell too low
        if (rel.getAffection() < 0.28f) {
            partnerId = null;
            marriageState = MarriageState.SINGLE;
            return true;
        }
        // their side: consult the partner's brain
        com.allerel.sapience.villager.brain.SmartVillagerManager vm =
                com.allerel.sapience.villager.brain.SmartVillagerManager.getInstance();
        // The partner must be within findVillager's 32 box and have a brain; otherwise their side
        // cannot be judged and the romance continues.
        class_1646 partner = findVillager(partnerId);
        com.allerel.sapience.villager.brain.VillagerBrain ob = partner != null
                ? vm.getBrain(partner) : null;
        if (ob == null) return false; // not loaded or brainless: can't judge yet
        // Their affection toward this villager below the threshold counts as a rejection.
        if (fondnessToward(ob, villager.method_5667())
                < 0.21000001f) {
            // Id and name are saved before partnerId is cleared so the rejection handler can still
            // name who ended it.
            UUID rejecter = partnerId;
            String rejecterName = ob.displayName();
            partnerId = null;
            marriageState = MarriageState.SINGLE;
            // Blocks lookForPartner for 180 calls.
            heartbreakCooldown = HEARTBREAK_COOLDOWN;
            com.allerel.sapience.villager.brain.VillagerBrain brain = vm.getBrain(villager);
            if (brain != null) brain.onRomanticRejection(rejecter, rejecterName, wasCourting);
            return true;
        }
        return false;
    }

    /**
     * Picks the nearest eligible villager within 16 and moves to INTERESTED; does nothing while
     * heartbreak lasts or sociability is below 0.3.
     */
    private void lookForPartner() {
        // Heartbreak cooldown prevents immediate re-pursuit after rejection.
        if (heartbreakCooldown > 0) return;
        // Unsociable villagers don't look for romance.
        if (personality.getSociability() < 0.3f) return;
        com.allerel.sapience.villager.brain.SmartVillagerManager vm =
                com.allerel.sapience.villager.brain.SmartVillagerManager.getInstance();
        // Deterministic, distance-ordered iteration
        List<class_1646> nearby = new ArrayList<class_1646>(getNearbyVillagers(16.0));
        // Sorting by method_5858 toward this villager, with ties broken by UUID, makes the choice
        // independent of the order the world returns entities in.
        nearby.sort(Comparator.<class_1646>comparingDouble(o -> villager.method_5858(o))
                .thenComparing((Function<class_1646, UUID>) class_1297::method_5667));
        for (class_1646 other : nearby) {
            // Only villagers this one already has a relationship record with are considered.
            Relationship rel = social.get(other.method_5667());
            if (rel == null) continue;
            // May be null; the kinship and mutual-affection checks below then see less.
            com.allerel.sapience.villager.brain.VillagerBrain ob = vm.getBrain(other);
            // Never pursue blood kin, unless the local bloodline is too small
            // to leave any other option.
            if (isBloodRelative(other, ob) && !bloodlineAtRisk(nearby.size())) continue;
            // Need enough affection and trust toward them.
            if (rel.getAffection() > INTEREST_THRESHOLD && rel.getTrust() > 0.2f) {
                // A partner brain that already dislikes me stops the courtship
                // before it starts.
                float theirAffection = ob != null ? fondnessToward(ob,
                        villager.method_5667()) : 0.0f;
                // A missing brain yields 0, which is below the threshold, so only villagers with a
                // loaded brain that returns some affection can become the interest.
                if (theirAffection < 0.21000001f) continue;
                // The first qualifying candidate in distance order wins and the scan stops.
                partnerId = other.method_5667();
                marriageState = MarriageState.INTERESTED;
                emotions.trigger(Emotion.ANTICIPATION, 0.3f);
                emotions.trigger(Emotion.JOY, 0.2f);
                return;
            }
        }
    }

    /** True when the local population (or what is observed nearby) is tiny. */
    private boolean bloodlineAtRisk(int observedLoadedPopulation) {
        // Registered local population from VillageManager for this villager.
        int pop = com.allerel.sapience.villager.village.VillageManager.getInstance()
                .getLocalPopulation(villager.method_5667());
        // Adding 1 counts this villager, since the nearby list excludes it; with pop 3 and 4
        // villagers nearby, max(3, 5) = 5 ≤ 6, so kin are allowed.
        return Math.max(pop, observedLoadedPopulation + 1) <= INCEST_NECESSITY_POP;
    }

    /** Parents, children and siblings (sharing a parent) count as blood kin. */
    private boolean isBloodRelative(class_1646 other,
            com.allerel.sapience.villager.brain.VillagerBrain ob) {
        // equals on the non-null otherId returns false when a parent field is null, so missing
        // parents never match.
        UUID otherId = other.method_5667();
        if (otherId.equals(parentA) || otherId.equals(parentB)) return true;
        // This villager's own recorded children are kin even when their brain is not loaded.
        if (children.contains(otherId)) return true;
        // Without the other brain only the direct parent and child links above can be checked.
        if (ob == null) return false;
        // siblings: shared parents (only knowable when the other side is loaded)
        FamilySystem theirFamily = ob.getFamilySystem();
        UUID mine = villager.method_5667();
        // they record me as their parent
        if (mine.equals(theirFamily.getParentA()) || mine.equals(theirFamily.getParentB())) {
            return true;
        }
        // Sharing any one parent counts, so half siblings are excluded as well.
        UUID theirParentA = theirFamily.getParentA();
        UUID theirParentB = theirFamily.getParentB();
        // The null guards keep two villagers with no recorded parents from matching each other as
        // siblings.
        if (parentA != null && (parentA.equals(theirParentA) || parentA.equals(theirParentB))) return true;
        if (parentB != null && (parentB.equals(theirParentA) || parentB.equals(theirParentB))) return true;
        return false;
    }

    /** Birth announcement naming the parent closest to the child on its
     *  standout dimension (the one furthest from neutral) and that trait. */
    private String bloodlineBirthNote(class_1646 pa,
            com.allerel.sapience.villager.personality.Personality paP,
            class_1646 pb,
            com.allerel.sapience.villager.personality.Personality pbP,
            com.allerel.sapience.villager.personality.Personality childP) {
        // Unnamed parents fall back to generic labels, so the note always has two names.
        String na = pa.method_5797() != null ? pa.method_5797().getString() : "a villager";
        String nb = pb.method_5797() != null ? pb.method_5797().getString() : "their partner";
        // The parent whose value on the child's standout dimension is closer gets the credit.
        String favored = favoredParentIsA(childP, paP, pbP) ? na : nb;
        return "§7A child is born to " + na + " and " + nb
                + ". It already has " + favored + "'s " + standoutTrait(childP) + ".";
    }

    /**
     * Ties favour A: with child openness 0.9 as standout, A at 0.7 differs by 0.2 and B at 0.5 by
     * 0.4, so A is chosen.
     */
    static boolean favoredParentIsA(
            com.allerel.sapience.villager.personality.Personality c,
            com.allerel.sapience.villager.personality.Personality a,
            com.allerel.sapience.villager.personality.Personality b) {
        // The dimension is chosen from the child only; the parents' own standout traits are never
        // used here.
        int dim = standoutDim(c);
        return Math.abs(dimValue(c, dim) - dimValue(a, dim))
                <= Math.abs(dimValue(c, dim) - dimValue(b, dim));
    }

    static int standoutDim(com.allerel.sapience.villager.personality.Personality p) {
        // Distance from the neutral 0.5 for each of the five traits, in the index order that
        // dimValue and standoutTrait use.
        float[] m = {
            Math.abs(p.getOpenness() - 0.5f),     Math.abs(p.getConscientiousness() - 0.5f),
            Math.abs(p.getExtraversion() - 0.5f), Math.abs(p.getAgreeableness() - 0.5f),
            Math.abs(p.getNeuroticism() - 0.5f) };
        int best = 0;
        // Strict comparison keeps the lower index on ties, so with all traits at 0.5 openness (0)
        // is returned.
        for (int i = 1; i < 5; i++) if (m[i] > m[best]) best = i;
        return best;
    }

    /**
     * Maps indices 0 to 4 to traits; any other index falls through to neuroticism.
     */
    static float dimValue(com.allerel.sapience.villager.personality.Personality p, int d) {
        switch (d) {
            case 0: return p.getOpenness();
            case 1: return p.getConscientiousness();
            case 2: return p.getExtraversion();
            case 3: return p.getAgreeableness();
            default: return p.getNeuroticism();
        }
    }

    static String standoutTrait(com.allerel.sapience.villager.personality.Personality p) {
        int d = standoutDim(p);
        // Signed offset from neutral decides which label of the pair applies.
        float high = dimValue(p, d) - 0.5f;
        String[] pair;
        switch (d) {
            case 0: pair = new String[] {"careful way", "curious streak"}; break;
            case 1: pair = new String[] {"free spirit", "discipline"}; break;
            case 2: pair = new String[] {"quiet nature", "boldness"}; break;
            case 3: pair = new String[] {"sharp tongue", "warm heart"}; break;
            default: pair = new String[] {"steady nerves", "nervous streak"}; break;
        }
        // Exactly neutral counts as the high side; for example agreeableness 0.1 gives -0.4 and
        // "sharp tongue", while 0.5 gives "warm heart".
        return high >= 0 ? pair[1] : pair[0];
    }

    /**
     * INTERESTED step: grows affection while the interest is within 6 and moves to COURTING once
     * affection passes 0.5.
     */
    private void pursueInterest() {
        // A lost partner or missing relationship record returns the villager to SINGLE.
        if (partnerId == null) { marriageState = MarriageState.SINGLE; return; }
        Relationship rel = social.get(partnerId);
        if (rel == null) { partnerId = null; marriageState = MarriageState.SINGLE; return; }
        // A collapse already reset the state, so nothing more should run this call.
        if (checkRomanticCollapse(rel)) return;
        class_1646 partner = findVillager(partnerId);
        boolean nearNow = partner != null && villager.method_5739(partner) < 6;
        if (nearNow) {
            rel.onPositiveInteraction(0.1f);
            // This increment is discarded when COURTING begins, because courtshipTicks is reset at
            // that point.
            courtshipTicks += (int) (5.0f * pacing());
            // joy when the interest comes back into view
            if (!interestWasNear) emotions.trigger(Emotion.JOY, 0.1f);
        }
        // Updated every call so the JOY above fires only on an out-of-range to in-range change.
        interestWasNear = nearNow;
        // Affection above 0.5 is enough; being in range is not required on the call that switches
        // state.
        if (rel.getAffection() > 0.5f) {
            marriageState = MarriageState.COURTING;
            courtshipTicks = 0;
            announceRomance("is courting", "I keep finding reasons to think about %p%.");
        }
    }

    /**
     * COURTING step: advances courtship while within 8, gives gifts on cooldown, and moves to
     * ENGAGED once both the tick and affection thresholds are met.
     */
    private void progressCourtship() {
        if (partnerId == null) { marriageState = MarriageState.SINGLE; return; }
        Relationship rel = social.get(partnerId);
        if (rel == null) { marriageState = MarriageState.SINGLE; partnerId = null; return; }
        // A collapse ends this call because the state and partner have already been reset.
        if (checkRomanticCollapse(rel)) return;
        class_1646 partner = findVillager(partnerId);
        // courtshipTicks grows only while the partner is within 8, so separation pauses progress
        // without resetting it.
        if (partner != null && villager.method_5739(partner) < 8) {
            // Advance at least 1 tick so low pacing never freezes courtship.
            courtshipTicks += Math.max(1, (int) pacing());
            // Gift with cooldown and particles.
            if (giftCooldown <= 0 && personality.getAgreeableness() > 0.4f) {
                // Gifts need agreeableness above 0.4 and then block further gifts for 600 calls.
                rel.onGift(0.2f);
                giftCooldown = 600;
                emotions.trigger(Emotion.JOY, 0.2f);
                // Particles are emitted only when the world is a class_3218.
                if (villager.method_37908() instanceof class_3218) {
                    PresentationBudget.emitParticle((class_3218) villager.method_37908(),
                            villager.method_24515(),
                            net.minecraft.class_2398.field_11201,
                            PresentationBudget.Priority.SOCIAL,
                            villager.method_23317(), villager.method_23318() + 2.0,
                            villager.method_23321(), 3, 0.5, 0.3, 0.5, 0);
                }
            }
            // Face the partner
            villager.method_5988().method_6226(partner, 30, 30);
        } else if (partner != null) {
            // A partner found but beyond 8 can still be seen with a rival.
            checkJealousy(partner);
        }
        // Both conditions are needed: enough time spent together and affection of at least 0.6,
        // above the 0.5 that opened courtship.
        if (courtshipTicks >= COURTSHIP_THRESHOLD && rel.getAffection() >= MARRIAGE_AFFECTION_THRESHOLD) {
            // This handler runs only in COURTING, so the engagement effects fire once per
            // engagement.
            marriageState = MarriageState.ENGAGED;
            emotions.trigger(Emotion.JOY, 0.8f);
            emotions.trigger(Emotion.ANTICIPATION, 0.6f);
            if (villager.method_37908() instanceof class_3218) {
                PresentationBudget.emitParticle((class_3218) villager.method_37908(),
                        villager.method_24515(),
                        net.minecraft.class_2398.field_11201,
                        PresentationBudget.Priority.SOCIAL,
                        villager.method_23317(), villager.method_23318() + 2.5,
                        villager.method_23321(), 10, 0.8, 0.5, 0.8, 0);
            }
            announceRomance("hopes to marry", "I hope %p% wants the same future I do.");
        }
    }

    /**
     * ENGAGED step: walks toward the partner and, within 3, completes the wedding only if the
     * partner's brain is engaged to this villager.
     */
    private void prepareWedding() {
        // A partner outside the 32 search box leaves the villager ENGAGED with nothing done.
        if (partnerId == null) { marriageState = MarriageState.SINGLE; return; }
        class_1646 partner = findVillager(partnerId);
        if (partner != null) {
            if (villager.method_5739(partner) < 3) {
                // Marriage requires BOTH parties in ENGAGED state — partner must agree.
                com.allerel.sapience.villager.brain.VillagerBrain pb =
                        com.allerel.sapience.villager.brain.SmartVillagerManager.getInstance()
                                .getBrain(partner);
                FamilySystem pf = pb != null ? pb.getFamilySystem() : null;
                // One-sided engagements wait; the partner must have a brain and its own state must
                // be ENGAGED to this UUID.
                if (pf != null && pf.isEngagedTo(villager.method_5667())) {
                    // Both sides switch in this call, so the partner's own prepareWedding never
                    // runs for the same wedding and the announcement is made once.
                    marry();
                    pf.acceptMarriage(villager.method_5667());
                }
            } else {
                // Path to partner
                villager.method_5942().method_6335(partner, 0.6);
            }
        }
    }

    /**
     * Initiating side of the wedding; acceptMarriage is the partner's side and skips the
     * broadcasts.
     */
    private void marry() {
        // Saved before overwriting so HumanValueShift receives the transition from ENGAGED to
        // MARRIED.
        MarriageState previousState = marriageState;
        marriageState = MarriageState.MARRIED;
        marriageDuration = 0;
        // Zeroing both lets child planning start from the wedding.
        birthCooldown = 0;
        emotions.trigger(Emotion.JOY, 1.0f);
        emotions.trigger(Emotion.TRUST, 0.8f);
        // getOrCreate ensures the spouse record exists before it is typed ROMANTIC_PARTNER.
        Relationship rel = social.getOrCreate(partnerId);
        rel.setType(Relationship.Type.ROMANTIC_PARTNER);
        rel.onPositiveInteraction(1.0f);
        if (villager.method_37908() instanceof class_3218) {
            HumanValueShift.lifeState((class_3218) villager.method_37908(), villager,
                    partnerId, previousState.name(), MarriageState.MARRIED.name());
        }
        // Chronicle, diagnostics, player messages and crowd joy all depend on the world being a
        // class_3218.
        if (villager.method_37908() instanceof class_3218) {
            class_3218 world = (class_3218) villager.method_37908();
            // Wedding particle celebration
            PresentationBudget.emitParticle(world,
                    villager.method_24515(),
                    net.minecraft.class_2398.field_11220,
                    PresentationBudget.Priority.DRAMA,
                    villager.method_23317(), villager.method_23318() + 2.0,
                    villager.method_23321(), 8, 1.2, 1.2, 1.2, 0.07);
            PresentationBudget.emitParticle(world,
                    villager.method_24515(),
                    net.minecraft.class_2398.field_11201,
                    PresentationBudget.Priority.DRAMA,
                    villager.method_23317(), villager.method_23318() + 2.7,
                    villager.method_23321(), 6, 0.8, 0.6, 0.8, 0);
            // Announce to nearby players
            String selfName = villager.method_5797() != null
                    ? villager.method_5797().getString() : "A villager";
            // Partner name is looked up again for the messages, falling back to a generic label if
            // the partner is out of the search box or unnamed.
            class_1646 partnerEnt = findVillager(partnerId);
            String partnerName = partnerEnt != null && partnerEnt.method_5797() != null
                    ? partnerEnt.method_5797().getString() : "another villager";
            com.allerel.sapience.SapienceMod.LOGGER.info(
                    "[Wedding] {} married {}.", selfName, partnerName);
            com.allerel.sapience.villager.village.Chronicle.record(
                    com.allerel.sapience.villager.village.Chronicle.Category.MARRIAGE,
                    villager.method_5667(), partnerId, 1,
                    selfName + " and " + partnerName + " were married.");
            com.allerel.sapience.villager.diagnostics.Diagnostics.get().event(
                    "MARRIAGE", villager, selfName + " wed " + partnerName);
            // Only players within 32 by method_5739 get the message.
            for (net.minecraft.class_3222 player : world.method_18456()) {
                if (player.method_5739(villager) < 32) {
                    player.method_7353(net.minecraft.class_2561.method_43470(
                            "§6§l[Wedding!] §r§6" + selfName + " §7and §6"
                            + partnerName + " §7are married! ❤"), false);
                }
            }
            // Nearby villagers react with joy.
            for (class_1646 v : getNearbyVillagers(16.0)) {
                // Only nearby villagers with a brain react; the rest are skipped.
                com.allerel.sapience.villager.brain.VillagerBrain b =
                    com.allerel.sapience.villager.brain.SmartVillagerManager.getInstance()
                        .getBrain(v);
                if (b != null) {
                    b.getEmotionState().trigger(
                        com.allerel.sapience.villager.emotion.Emotion.JOY, 0.5f);
                }
            }
        }
    }

    /** Called from tick to check if villager wants/can have a child. */
    public boolean tryHaveChild() {
        // Guards run cheapest first: state, desire, cooldown, partner, population cap, then the
        // partner's presence within 8.
        if (marriageState != MarriageState.MARRIED || !wantsChild) return false;
        if (birthCooldown > 0) return false;
        if (partnerId == null) return false;
        // Respect the configured population cap.
        if (com.allerel.sapience.villager.brain.SmartVillagerManager.getInstance().getActiveBrainCount()
                >= com.allerel.sapience.config.SapienceConfig.get().maxVillagePopulation) return false;
        // The partner must be present and close by.
        class_1646 partner = findVillager(partnerId);
        // Beyond 8 the attempt fails quietly and is retried on a later married tick.
        if (partner == null || villager.method_5739(partner) > 8.0f) return false;

        // Outside a class_3218 world no child is ever spawned and false is returned.
        if (villager.method_37908() instanceof class_3218) {
            class_3218 world = (class_3218) villager.method_37908();
            com.allerel.sapience.villager.brain.SmartVillagerManager manager =
                    com.allerel.sapience.villager.brain.SmartVillagerManager.getInstance();
            com.allerel.sapience.villager.brain.VillagerBrain selfBrain = manager.getBrain(villager);
            com.allerel.sapience.villager.brain.VillagerBrain partnerBrain =
                    manager.getBrain(partner);
            com.allerel.sapience.villager.village.VillageManager villages =
                    com.allerel.sapience.villager.village.VillageManager.getInstance();
            // Each parent must belong to a household known to VillageManager.
            boolean bothHoused = villages.householdOf(villager.method_5667()) != null
                    && villages.householdOf(partnerId) != null;
            // Safety and spare capacity are judged for this villager's settlement only.
            boolean settlementSafe = !villages.isUnderAttack(villager.method_5667());
            boolean spareBed = villages.spareHomeCapacity(villager.method_5667()) > 0;
            // Both brains are required; a partner without a brain can never satisfy the 0.65
            // hunger check.
            boolean bothFed = selfBrain != null && partnerBrain != null
                    && selfBrain.getNeedSystem().getSatisfaction(
                        com.allerel.sapience.villager.needs.NeedType.HUNGER) >= 0.65f
                    && partnerBrain.getNeedSystem().getSatisfaction(
                        com.allerel.sapience.villager.needs.NeedType.HUNGER) >= 0.65f;
            // Food is pooled across both inventories, with a missing brain contributing nothing.
            int familyFood = (selfBrain != null ? selfBrain.getInventory().countFood() : 0)
                    + (partnerBrain != null ? partnerBrain.getInventory().countFood() : 0);
            // All capacity checks are combined in birthCapacityAllowed, which holds the food
            // minimum.
            if (!birthCapacityAllowed(
                    bothHoused, settlementSafe, spareBed, bothFed, familyFood)) {
                return false;
            }
            // The child is created at this villager's position rather than the partner's.
            class_1646 child = new class_1646(net.minecraft.class_1299.field_6077, world);
            child.method_5814(villager.method_23317(), villager.method_23318(),
                    villager.method_23321());
            child.method_7217(true);
            // If the world refuses the entity no state has changed yet, so the attempt can simply
            // be retried later.
            if (!world.method_8649(child)) return false;
            // Both parents gaze at the newborn.
            com.allerel.sapience.villager.brain.VillagerBrain selfLookBrain =
                com.allerel.sapience.villager.brain.SmartVillagerManager.getInstance()
                    .getBrain(villager);
            // Both parents look at the newborn for 60 if their brains are present.
            if (selfLookBrain != null) selfLookBrain.lookAtSustained(child, 60);
            com.allerel.sapience.villager.brain.VillagerBrain partnerLookBrain =
                com.allerel.sapience.villager.brain.SmartVillagerManager.getInstance()
                    .getBrain(partner);
            if (partnerLookBrain != null) partnerLookBrain.lookAtSustained(child, 60);
            com.allerel.sapience.villager.diagnostics.Diagnostics.get()
                    .event("BIRTH", villager, "a child was born");

            // Child's personality: blend of both parents
            com.allerel.sapience.villager.personality.Personality partnerPers =
                    partnerBrain != null ? partnerBrain.getPersonality()
                            : com.allerel.sapience.villager.personality.Personality.neutralFounder();
            // Child's genome: blend of both parents' genomes.
            com.allerel.sapience.villager.genetics.Genome partnerGenome =
                    partnerBrain != null ? partnerBrain.getGenome()
                            : com.allerel.sapience.villager.genetics.Genome.fromSeed(
                                    new java.util.Random(partner.method_5667().hashCode()));
            // The child's personality is blended before its brain is built, because the brain
            // takes the personality at construction.
            com.allerel.sapience.villager.personality.Personality childPersonality =
                    com.allerel.sapience.villager.personality.Personality.blend(
                            personality, partnerPers);
            com.allerel.sapience.villager.brain.VillagerBrain childBrain =
                    new com.allerel.sapience.villager.brain.VillagerBrain(
                            child, childPersonality);
            // Without a brain, a genome is derived from a Random seeded by the UUID hash, so the
            // same villager always gives the same fallback.
            com.allerel.sapience.villager.genetics.Genome myGenome =
                    selfBrain != null ? selfBrain.getGenome()
                            : com.allerel.sapience.villager.genetics.Genome.fromSeed(
                                    new java.util.Random(villager.method_5667().hashCode()));
            // The child's blend seed comes from its own UUID hash times 31 plus 1765, so the
            // genome mix is reproducible for a given child.
            java.util.Random childSeed = new java.util.Random(
                    child.method_5667().hashCode() * 31L + 1765L);
            childBrain.setGenome(com.allerel.sapience.villager.genetics.Genome.blend(
                    myGenome, partnerGenome, childSeed));

            // Child remembers where home is.
            childBrain.getMemoryBank().rememberLocation(
                "home", villager.method_24515(),
                villager.method_37908(), "firsthand", 1.0f);

            // The brain is registered before initParents so the child's family state lives in the
            // registered brain.
            manager.setBrain(child.method_5667(), childBrain);
            // partnerId is non-null here because of the early guard, so both parent links are
            // recorded.
            childBrain.getFamilySystem().initParents(villager.method_5667(), partnerId);
            // Inherit the household's food knowledge from both parents.
            childBrain.learnHouseholdFoodFrom(selfBrain);
            // Food knowledge is taken from both parents; either argument may be null.
            childBrain.learnHouseholdFoodFrom(partnerBrain);
            // Aptitude inheritance from each parent's best skill.
            if (selfBrain != null) {
                com.allerel.sapience.villager.skills.SkillSystem ps = selfBrain.getSkillSystem();
                com.allerel.sapience.villager.skills.SkillType best = ps.getBestSkill();
                childBrain.getSkillSystem().inheritAptitude(best, ps.getLevel(best));
            }
            // Partner-side bookkeeping needs its brain; without one the partner records no child
            // and keeps its own readiness.
            if (partnerBrain != null) {
                partnerBrain.getSocialNetwork().getOrCreate(child.method_5667())
                        .setType(Relationship.Type.FAMILY);
                partnerBrain.getSocialNetwork().getOrCreate(child.method_5667()).onGift(3.0f);
                partnerBrain.getFamilySystem().addChild(child.method_5667());
                // Resets the partner's wantsChild and cooldown so it does not start a second birth
                // of its own.
                partnerBrain.getFamilySystem().onPartnerGaveBirth();
                // Second parent's aptitude.
                com.allerel.sapience.villager.skills.SkillSystem ps = partnerBrain.getSkillSystem();
                com.allerel.sapience.villager.skills.SkillType best = ps.getBestSkill();
                childBrain.getSkillSystem().inheritAptitude(best, ps.getLevel(best));
            }

            // The birth is a broadcast event.
            com.allerel.sapience.villager.communication.DramaDirector.submit(world,
                    bloodlineBirthNote(villager, personality, partner,
                            partnerPers, childPersonality),
                    child.method_23317(), child.method_23318(),
                    child.method_23321(), 34);

            // Added directly, without the duplicate and size checks of addChild.
            children.add(child.method_5667());
            wantsChild = false;
            // Pushes the next birth back by a full childDelay of married ticks.
            birthCooldown = (int) childDelay();
            emotions.trigger(Emotion.JOY, 1.0f);
            emotions.trigger(Emotion.TRUST, 0.5f);
            // Family bond with child
            social.getOrCreate(child.method_5667()).setType(Relationship.Type.FAMILY);
            // Same bond a child builds toward its parents in bondToParent: FAMILY type and a 3.0
            // gift.
            social.getOrCreate(child.method_5667()).onGift(3.0f);
            // Birth particle burst
            if (world != null) {
                // Two particle bursts above the newborn, each passed through PresentationBudget
                // like every other effect here.
                PresentationBudget.emitParticle(world,
                        child.method_24515(),
                        net.minecraft.class_2398.field_11201,
                        PresentationBudget.Priority.DRAMA,
                        child.method_23317(), child.method_23318() + 0.7,
                        child.method_23321(), 4, 0.35, 0.3, 0.35, 0);
                PresentationBudget.emitParticle(world,
                        child.method_24515(),
                        net.minecraft.class_2398.field_11211,
                        PresentationBudget.Priority.DRAMA,
                        child.method_23317(), child.method_23318() + 0.8,
                        child.method_23321(), 4, 0.4, 0.35, 0.4, 0);
                // The birth sound plays only if the DRAMA sound channel is granted at the child's
                // position.
                if (PresentationBudget.acquire(world, child.method_24515(),
                    PresentationBudget.Channel.SOUND, PresentationBudget.Priority.DRAMA)) {
                    world.method_8396(null, child.method_24515(),
                        net.minecraft.class_3417.field_19152,
                        net.minecraft.class_3419.field_15254,
                        0.8f, 1.1f);
                }
                // Announce birth to nearby players
                String parentAName = villager.method_5797() != null
                        ? villager.method_5797().getString() : "A villager";
                String parentBName = partner != null && partner.method_5797() != null
                        ? partner.method_5797().getString() : "their partner";
                // Partner name falls back to a generic label when the partner is unnamed.
                com.allerel.sapience.SapienceMod.LOGGER.info(
                        "[Birth] A child was born to {} and {}.", parentAName, parentBName);
                com.allerel.sapience.villager.village.Chronicle.record(
                        com.allerel.sapience.villager.village.Chronicle.Category.BIRTH,
                        villager.method_5667(), partnerId, 1,
                        "A child was born to " + parentAName + " and " + parentBName + ".");
                // As at weddings, only players within 32 by method_5739 get the message.
                for (net.minecraft.class_3222 player : world.method_18456()) {
                    if (player.method_5739(villager) < 32) {
                        player.method_7353(net.minecraft.class_2561.method_43470(
                                "§a§l[Birth!] §r§7A child is born to §a"
                                + parentAName + " §7and §a" + parentBName + "§7! ✨"), false);
                    }
                }
                // Nearby villagers celebrate (moderate joy).
                for (class_1646 v : getNearbyVillagers(16.0)) {
                    com.allerel.sapience.villager.brain.VillagerBrain b =
                        com.allerel.sapience.villager.brain.SmartVillagerManager.getInstance()
                            .getBrain(v);
                    if (b != null) {
                        b.getEmotionState().trigger(Emotion.JOY, 0.3f);
                    }
                }
            }
            // True only after a child was spawned and every record updated.
            return true;
        }
        return false;
    }

    /**
     * A birth needs both parents housed and fed, a safe settlement, a spare bed
     * and enough food. A nearby partner is also required in tryHaveChild.
     */
    public static boolean birthCapacityAllowed(boolean bothHoused,
                                               boolean settlementSafe,
                                               boolean spareBed,
                                               boolean bothFed,
                                               int combinedFood) {
        // Every flag must hold and the two parents need at least 4 food between them: 3 plus 0
        // fails, while 2 plus 2 passes.
        return bothHoused && settlementSafe && spareBed && bothFed && combinedFood >= 4;
    }

    /**
     * With shouldBeNearPartner this splits the five states in two; each state is in exactly one
     * group.
     */
    public boolean shouldSeekPartner() {
        return marriageState == MarriageState.SINGLE || marriageState == MarriageState.INTERESTED;
    }

    public boolean shouldBeNearPartner() {
        return marriageState == MarriageState.COURTING
                || marriageState == MarriageState.ENGAGED
                || marriageState == MarriageState.MARRIED;
    }

    /** Called when a villager's partner dies. Triggers mourning and grief. */
    public void onPartnerDeath() {
        // Only an ENGAGED or MARRIED villager grieves; earlier stages just reset.
        if (marriageState == MarriageState.MARRIED || marriageState == MarriageState.ENGAGED) {
            emotions.trigger(Emotion.SADNESS, 1.0f);
            emotions.trigger(Emotion.ANGER, 0.3f);
            // Mourning takes the longer of the running cooldown and 600 calls.
            heartbreakCooldown = Math.max(heartbreakCooldown, MOURNING_COOLDOWN);
            recordBereavement("was left to mourn their partner");
        }
        // The reset happens in every state, leaving the villager SINGLE with no partner and zeroed
        // counters.
        marriageState = MarriageState.SINGLE;
        partnerId = null;
        marriageDuration = 0;
        birthCooldown = 0;
        partnerSeparationTicks = 0;
    }

    public void onChildDeath(UUID childId) {
        // An unknown or already removed child is ignored, so grief for one id fires at most once.
        if (childId == null || !children.remove(childId)) return;
        emotions.trigger(Emotion.SADNESS, 1.0f);
        emotions.trigger(Emotion.ANGER, 0.2f);
        recordBereavement("grieves the loss of their child");
    }

    // ------ Chronicle + bubble announcements ------

    /**
     * Records a courtship milestone ("is courting", "hopes to marry") in the
     * chronicle and voices it as a bubble. Called once per state entry, and only
     * by the canonical end of the pair.
     */
    private void announceRomance(String chronicleVerb, String bubble) {
        // Nothing is recorded without a partner or outside a class_3218 world.
        if (partnerId == null
                || !(villager.method_37908() instanceof class_3218)) return;
        // The shared pair fact is written once, by the smaller-UUID end.
        if (!announcesRomance(villager.method_5667(), partnerId)) return;
        // Only the single announcing end of the pair reaches this point.
        class_3218 world = (class_3218) villager.method_37908();
        String self = villager.method_5797() != null
                ? villager.method_5797().getString() : "A villager";
        class_1646 p = findVillager(partnerId);
        String pname = p != null && p.method_5797() != null
                ? p.method_5797().getString() : null;
        // Name lookup falls back from the entity name, to the partner brain's non-blank name, to
        // "someone".
        if (pname == null) {
            com.allerel.sapience.villager.brain.VillagerBrain pb =
                com.allerel.sapience.villager.brain.SmartVillagerManager.getInstance()
                    .getBrain(partnerId);
            pname = pb != null && pb.getVillagerName() != null
                    && !pb.getVillagerName().isBlank()
                    ? pb.getVillagerName() : "someone";
        }
        com.allerel.sapience.villager.village.Chronicle.record(
                com.allerel.sapience.villager.village.Chronicle.Category.BOND,
                villager.method_5667(), partnerId, 1,
                self + " " + chronicleVerb + " " + pname + ".");
        // %p% in the bubble template is replaced with the partner's name.
        String line = bubble.replace("%p%", pname);
        // Speak through the brain when present, otherwise show the bubble directly.
        com.allerel.sapience.villager.brain.VillagerBrain b =
                com.allerel.sapience.villager.brain.SmartVillagerManager.getInstance()
                    .getBrain(villager);
        // A brain voices the line; a villager without one shows it as an 80-long DRAMA bubble.
        if (b != null) {
            b.voiceImportantReaction(line);
        } else {
            com.allerel.sapience.villager.communication.SpeechBubbles.show(world, villager,
                    line, 80,
                    com.allerel.sapience.villager.communication.SpeechBubbles
                        .Priority.DRAMA);
        }
    }

    /** Canonical ordering of the unordered pair (single writer for the one
     *  shared chronicle entry). */
    static boolean announcesRomance(UUID self, UUID partner) {
        // UUID.compareTo gives one total order, so exactly one of two distinct UUIDs is the
        // writer; a null on either side returns false.
        return partner != null && self != null && self.compareTo(partner) <= 0;
    }

    /** Records a loss in the chronicle under this villager's name. */
    private void recordBereavement(String phrase) {
        String self = villager.method_5797() != null
                ? villager.method_5797().getString() : "A villager";
        // Loss entries carry no partner id and a value of -1, unlike the value of 1 used for
        // marriages, births and bonds.
        com.allerel.sapience.villager.village.Chronicle.record(
                com.allerel.sapience.villager.village.Chronicle.Category.DEATH,
                villager.method_5667(), null, -1, self + " " + phrase + ".");
    }

    /**
     * Searches only entities inside this villager's bounding box grown by 32; a villager farther
     * away is reported as null even if it exists.
     */
    private class_1646 findVillager(UUID id) {
        class_238 box = villager.method_5829().method_1014(32.0);
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (e instanceof class_1646) {
                class_1646 v = (class_1646) e;
                // Returns the first entity in the search results with that UUID.
                if (v.method_5667().equals(id)) return v;
            }
        }
        return null;
    }

    /**
     * Returns a fresh list each call, so callers may sort it freely.
     */
    private List<class_1646> getNearbyVillagers(double range) {
        List<class_1646> result = new ArrayList<class_1646>();
        class_238 box = villager.method_5829().method_1014(range);
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (e instanceof class_1646) {
                class_1646 v = (class_1646) e;
                // Excludes this villager itself, which is why bloodlineAtRisk adds 1.
                if (v != villager) result.add(v);
            }
        }
        return result;
    }

    public MarriageState getMarriageState() { return marriageState; }
    public UUID getPartnerId() { return partnerId; }
    /**
     * Read-only view; changes go through addChild, onChildDeath or tryHaveChild.
     */
    public List<UUID> getChildren() { return Collections.unmodifiableList(children); }
    /**
     * True only during the MARRIED phase — not ENGAGED.
     */
    public boolean isMarried() { return marriageState == MarriageState.MARRIED; }

    /**
     * Null-safe; used by the wedding partner to confirm both sides are engaged to each other.
     */
    public boolean isEngagedTo(UUID who) {
        return marriageState == MarriageState.ENGAGED
                && who != null
                && who.equals(partnerId);
    }

    /**
     * Covers INTERESTED, COURTING and ENGAGED but not MARRIED; checkJealousy uses it to spot a
     * rival.
     */
    public boolean isRomanticallyInterestedIn(UUID who) {
        return who != null
                && who.equals(partnerId)
                && (marriageState == MarriageState.INTERESTED
                || marriageState == MarriageState.COURTING
                || marriageState == MarriageState.ENGAGED);
    }

    /** Partner side of a wedding started by marry(). */
    public void acceptMarriage(UUID spouseId) {
        // State is captured first so HumanValueShift sees the real prior state.
        MarriageState previousState = marriageState;
        // Adopts spouseId as the partner even if a different one was recorded before.
        this.partnerId = spouseId;
        this.marriageState = MarriageState.MARRIED;
        this.marriageDuration = 0;
        this.birthCooldown = 0;
        emotions.trigger(Emotion.JOY, 1.0f);
        emotions.trigger(Emotion.TRUST, 0.8f);
        Relationship rel = social.getOrCreate(spouseId);
        rel.setType(Relationship.Type.ROMANTIC_PARTNER);
        rel.onPositiveInteraction(1.0f);
        if (villager.method_37908() instanceof class_3218) {
            HumanValueShift.lifeState((class_3218) villager.method_37908(), villager,
                    spouseId, previousState.name(), MarriageState.MARRIED.name());
        }
    }

    /**
     * Children are written as c0, c1 and onward inside a nested compound, plus a count.
     */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("state", marriageState.name());
        if (partnerId != null) nbt.method_25927("partner", partnerId);
        nbt.method_10569("courtship", courtshipTicks);
        nbt.method_10569("marriageDuration", marriageDuration);
        nbt.method_10569("heartbreak", heartbreakCooldown);
        nbt.method_10569("separation", partnerSeparationTicks);
        nbt.method_10569("birthCooldown", birthCooldown);
        nbt.method_10569("giftCooldown", giftCooldown);
        nbt.method_10556("wantsChild", wantsChild);
        if (parentA != null) nbt.method_25927("parentA", parentA);
        if (parentB != null) nbt.method_25927("parentB", parentB);
        class_2487 childrenNbt = new class_2487();
        // Keys follow list order with no gaps, which lets loading stop at the first missing index.
        for (int i = 0; i < children.size(); i++) {
            childrenNbt.method_25927("c" + i, children.get(i));
        }
        childrenNbt.method_10569("count", children.size());
        nbt.method_10566("children", childrenNbt);
        return nbt;
    }

    /** Adds one remembered child with the same memory bound as load. */
    public void addChild(UUID childId) {
        // Duplicates and entries beyond 256 are dropped.
        if (childId != null && !children.contains(childId)
                && children.size() < MAX_CHILD_RECORDS) {
            children.add(childId);
        }
    }

    /** Resets parental readiness after the partner's birth succeeds. */
    public void onPartnerGaveBirth() {
        // Same reset the birthing parent applies to itself, so both parents wait a full
        // childDelay.
        wantsChild = false;
        birthCooldown = (int) childDelay();
    }

    /**
     * Restores the fields written by toNbt; a missing partner or parent key leaves the current
     * value as it was.
     */
    public void loadFromNbt(class_2487 nbt) {
        if (nbt.method_10545("state")) {
            // An unknown state name leaves the current state in place instead of failing the load.
            try { marriageState = MarriageState.valueOf(nbt.method_10558("state")); }
            catch (Exception e) { /* unknown state: keep current */ }
        }
        if (nbt.method_10545("partner")) partnerId = nbt.method_25926("partner");
        this.courtshipTicks = nbt.method_10550("courtship");
        this.marriageDuration = nbt.method_10550("marriageDuration");
        this.heartbreakCooldown = nbt.method_10550("heartbreak");
        // Clamped to 0 through 12000, the same range advanceSeparation keeps.
        this.partnerSeparationTicks = Math.min(MAX_SEPARATION_WORRY,
                Math.max(0, nbt.method_10550("separation")));
        this.birthCooldown = nbt.method_10550("birthCooldown");
        this.giftCooldown = nbt.method_10550("giftCooldown");
        this.wantsChild = nbt.method_10577("wantsChild");
        if (nbt.method_10545("parentA")) parentA = nbt.method_25926("parentA");
        if (nbt.method_10545("parentB")) parentB = nbt.method_25926("parentB");
        class_2487 childrenNbt = nbt.method_10562("children");
        children.clear();
        // Reads c0, c1 and onward until a key is missing or 256 entries are read, skipping
        // duplicates.
        for (int i = 0; i < MAX_CHILD_RECORDS && childrenNbt.method_10545("c" + i); i++) {
            UUID child = childrenNbt.method_25926("c" + i);
            if (!children.contains(child)) children.add(child);
        }
    }
}
