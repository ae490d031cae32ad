/*
 * Shows per-villager debug text from the server tick on a fixed cadence. When the overlay flag is
 * on, villagers within RANGE of a player get a label bubble. When a villager is watched, its
 * status line is pushed to every online player's action bar. Both outputs read live state from the
 * villager's brain and from VillageManager, and overlayLabel and watchHud format it with shared
 * helpers. The flag and the watched id are static, shared across the whole server, and reset by
 * clear.
 */
package com.allerel.sapience.villager.communication;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.village.VillageManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Debug readout: a global overlay (over-head bubbles on villagers near any player) and a
 * per-villager action-bar watch HUD. In-memory and UI only; drawn on the server tick.
 */
public final class DebugOverlay {

    private DebugOverlay() {}

    /**
     * A single global switch that is not tied to any player.
     */
    private static boolean overlay = false;
    /**
     * At most one villager is watched at a time across the whole server. tick drops it once the
     * brain is gone or the villager is no longer alive.
     */
    private static UUID watched = null;
    private static final double RANGE = 48; // a labelled bubble only over villagers this near a player

    public static boolean isEnabled() { return overlay; }
    public static boolean toggleOverlay() { overlay = !overlay; return overlay; }

    /** Toggles watching {@code id}; returns true while still watching, false once toggled off / lost. */
    public static boolean toggleWatch(UUID id) {
        // Passing the currently watched id again turns watching off. Any other id replaces the
        // current one, and null clears it and returns false.
        if (id != null && id.equals(watched)) { watched = null; return false; }
        watched = id;
        return watched != null;
    }

    public static void clear() { overlay = false; watched = null; }

    /** Refreshes the overlay in-world and the watch HUD (~twice a second). */
    public static void tick(MinecraftServer server) {
        // Both refreshes run only on ticks where this time value is divisible by 10, so they
        // always fire on the same tick.
        long t = server.method_30002().method_8510();

        if (overlay && t % 10 == 0) {
            for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
                class_1646 ve = brain.getVillager();
                // Skips villagers that are absent, not alive, or not in a server world, because
                // showing the bubble needs a server world.
                if (ve == null || !ve.method_5805() || !(ve.method_37908() instanceof class_3218 sw)) continue;
                if (sw.method_18460(ve, RANGE) == null) continue; // only bother near someone watching
                SpeechBubbles.showDebug(sw, ve, overlayLabel(brain), 20);
            }
        }

        if (watched != null && t % 10 == 0) {
            VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(watched);
            if (brain == null || brain.getVillager() == null || !brain.getVillager().method_5805()) {
                // Clearing here ends the HUD without sending any message about the lost villager.
                watched = null;
            } else {
                // The text is built once and sent to every online player, not only to the player
                // who started the watch.
                class_2561 hud = class_2561.method_43470(watchHud(brain));
                // Action bar, so it stays out of chat without flooding it.
                for (class_3222 player : server.method_3760().method_14571()) {
                    player.method_7353(hud, true);
                }
            }
        }
    }

    /** Short multi-line label drawn over a villager when the overlay is on. */
    private static String overlayLabel(VillagerBrain brain) {
        UUID id = brain.getVillager().method_5667();
        NeedSystem needs = brain.getNeedSystem();
        PsychologySystem psy = brain.getPsychologySystem();
        Emotion dom = brain.getEmotionState().getDominantEmotion();
        // With no dominant emotion, the label shows calm.
        String mood = dom == null ? "calm" : dom.name().toLowerCase();
        SkillType best = brain.getSkillSystem().getBestSkill();
        // Armed means the inventory's best weapon stack is not empty.
        boolean armed = !brain.getInventory().getBestWeapon().method_7960();
        String reason = top(brain.getReasoning());
        // The § sequences are chat formatting codes. Lines are joined with \n, and the reasoning
        // line appears only when there is a reason.
        return "§b" + cap(VillageManager.getInstance().getRole(id).name()) + " §7· §f" + brain.getCurrentState()
                + "\n§7food §f" + pct(needs.getSatisfaction(NeedType.HUNGER))
                + "% §7rest §f" + pct(needs.getSatisfaction(NeedType.REST))
                + "% §7soc §f" + pct(needs.getSatisfaction(NeedType.SOCIAL)) + "%"
                + "\n§7" + VillageManager.getInstance().getVillageLabel(id) + " §7mood §f" + mood
                + " §7m" + pct(psy.getMorale()) + " s" + pct(psy.getStress())
                + "\n§7carry §ffood" + brain.getInventory().countFood()
                + (armed ? " §c[armed]" : "§8 [unarmed]")
                + " §7" + cap(best.name()) + " §f" + pct(brain.getSkillSystem().getLevel(best)) + "%"
                + (reason != null ? "\n§8" + reason : "");
    }

    private static String watchHud(VillagerBrain brain) {
        UUID id = brain.getVillager().method_5667();
        NeedSystem needs = brain.getNeedSystem();
        // A missing name prints as ?.
        String name = brain.getVillagerName() != null ? brain.getVillagerName() : "?";
        String role = cap(VillageManager.getInstance().getRole(id).name());
        class_1646 v = brain.getVillager();
        String reason = top(brain.getReasoning());
        return "§e" + name + " §7" + role + " §f" + brain.getCurrentState()
                + " §7| f§f" + pct(needs.getSatisfaction(NeedType.HUNGER))
                + " §7r§f" + pct(needs.getSatisfaction(NeedType.REST))
                + " §7s§f" + pct(needs.getSatisfaction(NeedType.SOCIAL))
                + " §7| @" + v.method_31477() + "," + v.method_31478() + "," + v.method_31479()
                + (reason != null ? " §8" + reason : "");
    }

    /**
     * Only the first reason is shown. A null or empty list gives null, which both formatters treat
     * as "leave the reason out".
     */
    private static String top(List<String> reasons) {
        return reasons == null || reasons.isEmpty() ? null : reasons.get(0);
    }

    /**
     * Scales by 100 and rounds half up, so 0.456 becomes 46 and 0.5 becomes 50.
     */
    private static int pct(float v) { return Math.round(v * 100); }

    /**
     * Formats enum names: FARMER becomes Farmer, and text after an underscore stays lower case, so
     * A_B becomes A_b. Null and empty strings are returned unchanged.
     */
    private static String cap(String s) {
        if (s == null || s.isEmpty()) return s;
        s = s.toLowerCase();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
