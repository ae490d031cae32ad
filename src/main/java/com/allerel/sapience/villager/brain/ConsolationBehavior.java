package com.allerel.sapience.villager.brain;

import com.allerel.sapience.villager.coordination.TaskClaimRegistry;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_2338;

/**
 * The consolation pursuit behavior of a villager's brain.
 */
final class ConsolationBehavior {

    private final VillagerBrain brain;
    private final class_1646 villager;
    private final Personality personality;
    private final EmotionState emotionState;
    private final NeedSystem needSystem;
    private final SocialNetwork socialNetwork;
    private final PsychologySystem psychologySystem;
    private final PerceptionSystem perception;

/** The griever this villager is currently console-pursuing. */
private UUID consoleTarget = null;
/** Ticks spent stationed with the console target. */
private int consoleEngagedTicks = 0;
/** Ticks spent pursuing the console target (closing to within comfort range).
 *  Bounded so a target that cannot be reached is given up cleanly. */
private int consolePursuitTicks = 0;
/** The claim this villager holds on the console target's tile so a second
 *  consoler does not double up. {@code null} = none. */
private class_2338 consoleClaimPos = null;
/** Tick until which this villager, having been consoled, is not sought out as a griever again. */
long restUntil = Long.MIN_VALUE;
/** No-re-brokering cooldown: griever → tick its consolation target falls eligible again. */
        private final Map<UUID, Long> consoleCooldownUntil = new HashMap<>();
/** Minimum engaged time before consoling stops because the griever has recovered. */
private static final int CONSOLE_MIN_DWELL = 200;
/** Hard engaged-time cap. */
private static final int CONSOLE_MAX_ENGAGED = 400;
/** Maximum time allowed to reach the griever. */
private static final int CONSOLE_MAX_PURSUIT = 600;
/** Rebrokering cooldown after an engaged console contract. */
private static final long CONSOLE_COOLDOWN = 2400;
/** Shorter cooldown for a pursuit that never engaged: it should not monopolize either side,
 *  but it must not create a busy spin against the same griever. */
private static final long CONSOLE_ABORT_COOLDOWN = 200;
/** Leave a griever is given after a real consolation session before anyone consoles them again. */
private static final long CONSOLE_REST = 4800;

            ConsolationBehavior(VillagerBrain brain) {
                this.brain = brain;
                this.villager = brain.villager;
                this.personality = brain.personality;
                this.emotionState = brain.emotionState;
                this.needSystem = brain.needSystem;
                this.socialNetwork = brain.socialNetwork;
                this.psychologySystem = brain.psychologySystem;
                this.perception = brain.perception;
            }

            /** The griever this villager is currently console-pursuing, or {@code null}. */
            UUID currentTarget() {
                return consoleTarget;
            }

            /**
             * Returns true while a console contract is held or a new one was just brokered. A held
             * contract is dropped, in this order, when the griever's brain is gone, stuckTicks
             * exceeds 40, the pursuit budget is spent, the engaged cap is reached, or the griever
             * has recovered after the minimum dwell. Every drop goes through clearConsole, so a
             * cooldown is always recorded.
             */
            boolean shouldConsole() {
                // Engaged: HOLD the pursuit across the cadence gaps while still needed —
                // but disengage once the griever has settled out of crisis. An agreeable
                // villager should offer "there, there" ONCE, not stand beside the grieving
                // NPC indefinitely.
                if (consoleTarget != null) {
                    var engagedAt = brain.findVillager(consoleTarget);
                    VillagerBrain engagedTarget = engagedAt != null
                            ? SmartVillagerManager.getInstance().getBrain(engagedAt) : null;
                    if (engagedTarget == null) {
                        clearConsole();           // target gone — free the claim/cooldown
                    } else if (brain.stuckTicks > 40) {
                        clearConsole();           // cannot reach them — do not occupy the seat
                    } else if (consolePursuitTicks >= CONSOLE_MAX_PURSUIT) {
                        // consolePursuitTicks rises on every executeConsole call, engaged or not,
                        // so this 600-tick budget also bounds the whole session.
                        clearConsole();
                    } else if (consoleEngagedTicks >= CONSOLE_MAX_ENGAGED) {
                        clearConsole();           // bounded stay and a fair retry period
                    } else if (consoleEngagedTicks >= CONSOLE_MIN_DWELL
                            && !grieverIsDistressed(engagedTarget)) {
                        clearConsole();           // they have recovered — stand down cleanly
                    } else {
                        // The claim follows the griever's current tile. If another consoler holds
                        // that tile, this contract ends.
                        if (engagedAt != null && !refreshConsoleClaim(engagedAt)) {
                            clearConsole();       // keep only the actual console tile
                        } else {
                            return true;          // keep consoling until they settle, or we must reach/abort
                        }
                    }
                }
                // Only a decently agreeable, sociable villager volunteers comfort — gentle
                // folk go to the griever; spiky ones let them grieve unbothered.
                if (personality.getAgreeableness() + personality.getSociability() <= 0.6F) return false;
                UUID found = findGriever();
                // Counters start at zero for the new target. findGriever has already claimed the
                // griever's tile.
                if (found != null) {
                    consoleTarget = found;
                    consoleEngagedTicks = 0;
                    consolePursuitTicks = 0;
                    return true;
                }
                return false;
            }

            /** Is this villager grieving, or sad or afraid enough to be worth attending to? */
            private static boolean grieverIsDistressed(VillagerBrain target) {
                return target.psychologySystem.isGrieving()
                        || target.emotionState.getIntensity(Emotion.SADNESS) > 0.5F
                        || target.emotionState.getIntensity(Emotion.FEAR) > 0.5F;
            }

            /** Find a nearby villager deeply distressed enough to warrant attention. */
            private UUID findGriever() {
                // Side effects: expires this villager's old cooldowns and claims the winner's
                // tile. If that claim fails it returns null, with no fallback to the next-best
                // candidate.
                long now = villager.method_37908().method_8510();
                var claims = TaskClaimRegistry.get();
                // Dropping passed deadlines means containsKey below only matches an active
                // cooldown, and the map stays small.
                consoleCooldownUntil.values().removeIf(t -> t <= now); // expire overdue cooldowns
                UUID best = null;
                float bestScore = -1f;
                for (var c : perception.getNearbyVillagers(16.0)) {
                    UUID id = c.method_5667();
                    if (id.equals(villager.method_5667()) || consoleCooldownUntil.containsKey(id)) continue;
                    VillagerBrain b = SmartVillagerManager.getInstance().getBrain(c);
                    if (b == null || !grieverIsDistressed(b)) continue;
                    // A recently consoled griever is given leave.
                    if (now < b.consolation.restUntil) continue;
                    Relationship rel = socialNetwork.get(id);
                    float disposition = rel != null ? rel.getOverallDisposition() : 0f;
                    boolean kin = rel != null && (rel.getType() == Relationship.Type.FAMILY
                            || rel.getType() == Relationship.Type.ROMANTIC_PARTNER);
                    // Kin (family or romantic partner) qualify even with low or negative
                    // disposition. Anyone else needs at least 0.35.
                    if (disposition < 0.35f && !kin) continue;       // others are not our comfort duty
                        // Enmity from either party vetoes the whole transaction.
                    if (brain.refusesToTalk(b)) continue;
                    // Skip a griever whose tile another consoler has already claimed.
                    if (claims.isClaimedByOther(
                            villager.method_37908(), c.method_24515(), villager.method_5667(), now)) continue;
                    float depth = grieverDistressDepth(b);
                    float score = VillagerBrain.consoleScore(disposition, depth);
                    // Equal scores go to the lower UUID, so the choice does not depend on
                    // perception order.
                    if (score > bestScore || (score == bestScore && (best == null || id.compareTo(best) < 0))) {
                        bestScore = score; best = id;
                    }
                }
                if (best != null) {
                    class_1646 bestVillager = brain.findVillager(best);
                    if (bestVillager == null
                            || !claims.tryClaim(villager.method_37908(), bestVillager.method_24515(),
                            villager.method_5667(), now, CONSOLE_MIN_DWELL)) {
                        return null;     // unresolved/contended seat: no half-contract is installed
                    }
                    consoleClaimPos = bestVillager.method_24515();
                }
                return best;
            }

            /** Snapshot wrapper for the score's depth term. */
            private static float grieverDistressDepth(VillagerBrain b) {
                return VillagerBrain.consoleDistressDepth(
                        VillagerBrain.griefStageWeight(b.psychologySystem.getGriefStage()),
                        b.emotionState.getIntensity(Emotion.SADNESS),
                        b.emotionState.getIntensity(Emotion.FEAR));
            }

            /** Maintain the current griever's exact tile; returns false if another broker owns it. */
            private boolean refreshConsoleClaim(class_1646 griever) {
                var pos = griever.method_24515();
                // If the griever has moved, the old tile is released before the new one is
                // claimed, so one villager never holds two console tiles.
                if (consoleClaimPos != null && !consoleClaimPos.equals(pos)) {
                    TaskClaimRegistry.get().release(villager.method_37908(), consoleClaimPos, villager.method_5667());
                }
                boolean held = TaskClaimRegistry.get().tryClaim(
                        villager.method_37908(), pos, villager.method_5667(),
                        villager.method_37908().method_8510(), CONSOLE_MIN_DWELL);
                // On failure the position is forgotten, so clearConsole does not release a tile
                // another villager holds.
                consoleClaimPos = held ? pos : null;
                return held;
            }

            /** Pure cooldown policy: an engaged session earns the full cooldown; an approach
             *  that never engaged receives the short rebrokering leash. */
            static long consoleCooldownTicks(int engagedTicks) {
                // Any engaged tick earns 2400; a pursuit with zero engaged ticks earns only 200.
                return engagedTicks > 0 ? CONSOLE_COOLDOWN : CONSOLE_ABORT_COOLDOWN;
            }

            /** Clear console commitment. Completed staying-with earns a cooldown so the same
             *  pair cannot loop forever; a pursuit that never engaged only gets a short leash. */
            private void clearConsole() {
                // The cooldown sits in this consoler's own map and bars only this consoler.
                // restUntil is set on the griever and bars every consoler. Example: engaged,
                // cleared at tick 1000, so the cooldown runs until 3400 and the rest until 5800.
                if (consoleTarget != null) {
                    long now = villager.method_37908().method_8510();
                    consoleCooldownUntil.put(consoleTarget,
                            now + consoleCooldownTicks(consoleEngagedTicks));
                    if (consoleEngagedTicks > 0) {
                        // After real comfort, the griever is left alone for a while.
                        VillagerBrain gb = findBrain(consoleTarget);
                        if (gb != null) gb.consolation.restUntil = now + CONSOLE_REST;
                    }
                }
                if (consoleClaimPos != null) {
                    TaskClaimRegistry.get().release(
                            villager.method_37908(), consoleClaimPos, villager.method_5667());
                    consoleClaimPos = null;
                }
                // Counters reset last because the cooldown above reads consoleEngagedTicks.
                consoleTarget = null; consoleEngagedTicks = 0; consolePursuitTicks = 0;
            }

            private VillagerBrain findBrain(UUID id) {
                var v = brain.findVillager(id);
                return v != null ? SmartVillagerManager.getInstance().getBrain(v) : null;
            }

            /** Hopeful phrasings for the shoulder-pat. */
            private static final String[] CONSOLE_LINES =
                    {"I'm here.", "I know. I know.", "Easy, now. I've got you."};

            /** Pursue the console target; once alongside, stand with them and offer gentle
             *  comfort on a slow cadence.
             *  @return 0.1 when there is no one to console, otherwise 0. */
            float executeConsole() {
                // A "target" in the current goal's context takes precedence over consoleTarget.
                // The cast expects that value to be a UUID.
                UUID id = brain.currentGoal != null ? (UUID) brain.currentGoal.getContextValue("target")
                        : null;
                if (id == null) id = consoleTarget;
                if (id == null) return 0.1f;
                class_1646 target = brain.findVillager(id);
                if (target == null) { clearConsole(); return 0.1f; }      // griever gone — nothing to console
                VillagerBrain gb = SmartVillagerManager.getInstance().getBrain(target);
                if (gb == null) { clearConsole(); return 0.1f; }
                // Counted before the distance check, so engaged calls consume the pursuit budget
                // too.
                consolePursuitTicks++;
                // Keep the claim tied to the live griever tile every cadence.
                refreshConsoleClaim(target);

                // A result above 3 means still pursuing. At or below 3 counts as alongside and
                // engagement begins.
                if (villager.method_5739(target) > 3f) {
                    // The path request is re-issued only when method_6357() holds, or on every
                    // fourth pursuit tick, not on every call.
                    if (villager.method_5942().method_6357() || consolePursuitTicks % 4 == 0) {
                        villager.method_5942().method_6335(target, 0.6);
                    }
                    villager.method_5988().method_6226(target, 30.0F, 30.0F);
                    return 0.0f;
                }
                villager.method_5942().method_6340();

                // Alongside: stand still and attend to them.
                brain.intentionalStillness = true;
                villager.method_5988().method_6226(target, 30.0F, 30.0F);
                // Keep the griever turned toward us through the gaps between our lines.
                gb.lookAtSustained(villager, 35);

                consoleEngagedTicks++;
                // Say a small hopeful thing the moment we settle in, so comfort is audible.
                if (consoleEngagedTicks == 1) {
                    // XOR of both UUID hashes means the same pair always hears the same line.
                    // floorMod keeps the index non-negative for negative hashes.
                    String line = CONSOLE_LINES[Math.floorMod(
                            villager.method_5667().hashCode() ^ id.hashCode(), CONSOLE_LINES.length)];
                    brain.speech.say(villager, line, brain.emotionState, true);
                }
                // Comfort is given every 100 engaged ticks, starting on the first.
                if (consoleEngagedTicks % 100 == 1) {
                    applyConsoleComfort(gb, id);
                }
                return 0.0f;
            }

            /** One dose of comfort, trickled on a cadence rather than given all at once. */
            private void applyConsoleComfort(VillagerBrain gb, UUID id) {
                // Example: agreeableness 0.5 gives quality 0.5.
                float quality = 0.3f + personality.getAgreeableness() * 0.4f;
                // Stress is read before therapy so the consolation record gets a before and after
                // pair.
                float stressBefore = gb.psychologySystem.getStress();
                gb.psychologySystem.receiveTherapy(quality);
                gb.recordEffectiveConsolation(
                        villager.method_5667(), stressBefore, gb.psychologySystem.getStress());
                gb.emotionState.trigger(Emotion.TRUST, 0.05f);
                // The hopeful flutter briefly lifts the grieving one.
                gb.emotionState.trigger(Emotion.JOY, 0.04f);
                // Companionship eases the caregiver a touch.
                needSystem.satisfy(NeedType.SOCIAL, 0.02f);
                needSystem.satisfy(NeedType.PURPOSE, 0.02f);
                // The consoler gains a little trust, and the bond improves on both sides.
                emotionState.trigger(Emotion.TRUST, 0.02f);
                // Floored at 0.2. Example: agreeableness 0.8 and 0.4 give 0.6, so each side's bond
                // gains 0.018.
                float compat = Math.max(0.2f,
                        (personality.getAgreeableness() + gb.personality.getAgreeableness()) / 2f);
                socialNetwork.getOrCreate(id).onPositiveInteraction(0.03f * compat);
                gb.socialNetwork.getOrCreate(villager.method_5667()).onPositiveInteraction(0.03f * compat);
                // The griever takes note of our kindness.
                gb.witnessKindness(villager.method_5667());
            }

            /**
             * Test hook. It runs the real search, so it also takes a claim on the winner's tile.
             */
            UUID debugFindGriever() {
                return findGriever();
            }

            /**
             * Applies one dose directly, without touching the target, counters, claims or
             * cooldowns.
             */
            void debugConsoleBeat(UUID grieverId) {
                var griever = brain.findVillager(grieverId);
                if (griever == null) {
                    return;
                }
                VillagerBrain grieverBrain = SmartVillagerManager.getInstance().getBrain(griever);
                if (grieverBrain != null) {
                    applyConsoleComfort(grieverBrain, grieverId);
                }
            }
        }
