package com.allerel.sapience.villager.brain;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.family.ComingOfAgeMentorship;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.memory.MemoryType;
import com.allerel.sapience.villager.military.MilitarySystem;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.village.Chronicle;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_11;
import net.minecraft.class_1309;
import net.minecraft.class_1646;

public class VillagerBrain {

    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;

    private final SkillSystem skillSystem;

    final CombatSystem combatSystem;

    private final ComingOfAgeMentorship comingOfAgeMentorship;

    private final MilitarySystem militarySystem;

    final PsychologySystem psychologySystem;

    private final DailySchedule schedule;

    private void resolveComingOfAgeMilestone() {
        // Runs only until the mentorship is resolved, and never while method_6109 holds, so a
        // milestone can be recorded at most once.
        if (comingOfAgeMentorship.isResolved() || villager.method_6109()) {
            return;
        }
        SkillType roleSkill = mentorshipSkillForRole(VillageManager.getInstance()
                .getRole(villager.method_5667()));
        SkillType aptitude = skillSystem.getBestSkill();
        // The role skill wins whenever it has qualified evidence; the best skill is a fallback
        // only if it is a work skill with its own evidence. Otherwise null is passed.
        SkillType preferred = comingOfAgeMentorship.hasQualifiedEvidence(roleSkill)
                ? roleSkill
                : mentorshipWorkSkill(aptitude)
                        && comingOfAgeMentorship.hasQualifiedEvidence(aptitude)
                                ? aptitude
                                : null;

        Optional<ComingOfAgeMentorship.Milestone> result = comingOfAgeMentorship.observeAge(
                false,
                preferred,
                mentor -> {
                    // A mentor with no relationship entry scores 0.0 rather than being skipped.
                    Relationship relationship = socialNetwork.get(mentor);
                    return relationship == null ? 0.0 : relationship.getOverallDisposition();
                });
        // Empty means no milestone was reached on this call.
        if (result.isEmpty()) {
            return;
        }

        ComingOfAgeMentorship.Milestone milestone = result.get();
        long now = villager.method_37908().method_8510();
        memoryBank.store(new Memory(
                MemoryType.SOCIAL,
                Memory.EventKind.COMING_OF_AGE_MENTORSHIP,
                Memory.Provenance.FIRSTHAND,
                "coming_of_age_mentor:" + milestone.skill().name(),
                now,
                villager.method_24515(),
                milestone.mentorId(),
                Emotion.TRUST,
                0.65f,
                milestone.skill().name()));
        emotionState.trigger(Emotion.TRUST, 0.25f);
        Chronicle.record(
                Chronicle.Category.COMING_OF_AGE,
                villager.method_5667(),
                milestone.mentorId(),
                1,
                displayName()
                        + " came of age with "
                        + milestone.mentorName()
                        + "'s " + milestone.skill().getDisplayName()
                        + " work as an example.");
        voiceImportantReaction("I learned a lot watching " + milestone.mentorName() + " work.");
        Diagnostics.get().event("COMING_OF_AGE_MENTOR", villager,
                "mentor=" + milestone.mentorId()
                        + " skill=" + milestone.skill()
                        + " witnessed=" + milestone.witnessedCompletions());
    }

    /**
     * Combat outranks sleep, which outranks needs. A need names the label only above 0.5 urgency,
     * e.g. "need_SAFETY", else "day".
     */
    private String situationLabel() {
        String base;
        if (combatSystem.isInCombat()) {
            base = "danger";
        } else if (schedule.shouldSleep()) {
            base = "night";
        } else {
            NeedType urgent = needSystem.getMostUrgent();
            base = (urgent != null && needSystem.getUrgency(urgent) > 0.5f) ? "need_" + urgent.name() : "day";
        }
        // The suffix is added when method_6032 is below 40% of method_6063, e.g. 7 against 20 *
        // 0.4 = 8 gives "danger_hurt".
        if (villager.method_6032() < villager.method_6063() * 0.4f) {
            base += "_hurt";
        }
        return base;
    }

    /**
     * Returns 0.4 when no threat is found, 0.2 after fleeing, 0.3 when combat ends this tick, and
     * 0 while still fighting.
     */
    private float executeCombat() {
        if (!combatSystem.isInCombat()) {
            List<class_1309> threats = combatSystem.detectThreats();
            if (threats.isEmpty()) {
                villager.method_5942().method_6340();
                return 0.4f;
            }
            // Only the first detected threat is weighed.
            class_1309 threat = threats.get(0);
            // Mustering happens before the flee check, so a villager that flees can still rally
            // others.
            if (canCallDefenseMuster()
                    && combatSystem.canAcceptFreshCombatTarget(threat)) {
                combatSystem.mobilizeNearbyVillagers(threat);
            }
            if (!hasProactiveDefenseDuty() || !canStandAndFight(threat)) {
                breakAndFlee(threat);
                return 0.2f;
            }
            combatSystem.enterCombat(threat);
            militarySystem.equipForDuty();
        }

        // The path is captured before the tick so the refresh can compare it with the path after.
        class_11 combatPathBefore = villager.method_5942().method_6345();
        combatSystem.tick();
        refreshCombatNavigationReceipt(combatPathBefore);
        militarySystem.addCombatExperience(1);
        psychologySystem.addStress(0.005f);
        needSystem.satisfy(NeedType.SAFETY, 0.002f);
        if (!combatSystem.isInCombat()) {
            personality.drift(0f, 0f, 0f, 0f, -0.003f);
            return 0.3f;
        }
        return 0f;
    }

}
