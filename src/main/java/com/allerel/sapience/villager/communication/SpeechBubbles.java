/*
 * Keeps at most one floating text-display bubble per villager UUID in a shared static map, and
 * showInternal decides whether new speech may appear. It weighs the speaker's current bubble
 * priority, two global caps, nearby live conversation bubbles and recent scene-beat hush zones.
 * Accepted text either rewrites the speaker's existing entity in place or spawns a fresh tagged
 * one, then stamps an expiry tick measured on the overworld clock. tick must be called regularly
 * to expire bubbles and keep them over their speakers, while clear and sweepOrphans remove
 * entities wholesale. The map and the solemn-zone deque are static, so the caps count bubbles from
 * every world together.
 */
package com.allerel.sapience.villager.communication;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.mojang.serialization.JsonOps;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_8113;
import net.minecraft.class_8824;
import net.minecraft.server.MinecraftServer;

/**
 * Readable floating speech above villagers. Every bubble is a billboarded
 * {@code text_display} entity tied to the speaker.
 *
 * Exactly one bubble per villager; new speech replaces the old bubble. Each
 * text-display is tagged via scoreboard label so orphans left behind can be
 * removed (see {@link #sweepOrphans}).
 */
public final class SpeechBubbles {
    private SpeechBubbles() {}

    /**
     * Order matters: showInternal compares ordinals, so a later constant outranks an earlier one,
     * and reordering changes which bubbles can displace which.
     */
    public enum Priority { AMBIENT, SOCIAL, CONVERSATION, DRAMA }

    /**
     * Mutable per-speaker state; expireTick is on the overworld clock, and priority is overwritten
     * on every accepted show, including when the entity is reused.
     */
    private static final class Bubble {
        class_8113.class_8123 entity;
        UUID villagerId;
        long expireTick;
        Priority priority = Priority.AMBIENT;
    }

    /**
     * Keyed by villager UUID; the concurrent map lets tick and dismissRoutineAround remove entries
     * while iterating over it without a ConcurrentModificationException.
     */
    private static final Map<UUID, Bubble> BUBBLES = new ConcurrentHashMap<>();

    /** Bubble anchor relative to villager feet, in raw block units. */
    static final double HEAD_OFFSET = 1.05;
    /** Translucent black plate so thought text is readable over bright scenery. */
    static final int READABLE_BACKGROUND = 0x66000000;
    /** Scoreboard label used to find our entities across restarts. */
    private static final String TAG = "sapience_bubble";
    /**
     * Live AMBIENT bubbles allowed at once, counted across all worlds, before new ambient speakers
     * are refused.
     */
    private static final int AMBIENT_BUBBLE_CAP = 6;
    private static final int CONVERSATION_BUBBLE_CAP = 4;
    /**
     * Squared 12-block horizontal radius, compared against dx*dx+dz*dz so no square root is
     * needed; height is ignored.
     */
    private static final double CONVERSATION_FOCUS_RADIUS_SQ = 12.0 * 12.0;

    /**
     * Defaults to AMBIENT, the lowest priority, so this form is the first to be refused by the
     * caps, conversation focus and solemn zones.
     */
    public static boolean show(class_3218 world, class_1646 villager, String rawText, int durationTicks) {
        return show(world, villager, rawText, durationTicks, Priority.AMBIENT);
    }

    public static boolean show(class_3218 world, class_1646 villager, String rawText, int durationTicks, Priority priority) {
        if (!SapienceConfig.get().enableSpeech) return false;
        return showInternal(world, villager, rawText, durationTicks, priority, false);
    }

    /**
     * Scene beats are always DRAMA, and once shown they also open a solemn zone around the
     * speaker.
     */
    public static boolean showSceneBeat(class_3218 world, class_1646 villager, String rawText, int durationTicks) {
        if (!SapienceConfig.get().enableSpeech) return false;
        return showInternal(world, villager, rawText, durationTicks, Priority.DRAMA, true);
    }

    /** Admin/debug display: bypasses feature and priority gates, but not blank data. */
    public static void showDebug(class_3218 world, class_1646 villager, String rawText, int durationTicks) {
        // Passes sceneBeat as false, so a debug line never opens a solemn zone.
        showInternal(world, villager, rawText, durationTicks, Priority.DRAMA, false);
    }

    /**
     * Checks run in a fixed order and the first failure wins: blank text, missing server or
     * overworld, a live higher-priority bubble, the ambient cap, the conversation cap,
     * conversation focus, then the solemn zone. Returns true only after the bubble is placed and
     * timed.
     */
    private static boolean showInternal(class_3218 world, class_1646 villager, String rawText, int durationTicks, Priority priority, boolean sceneBeat) {
        if (rawText == null || rawText.isBlank()) return rejectConversation(villager, priority, "blank text");
        MinecraftServer server = world.method_8503();
        if (server == null) return rejectConversation(villager, priority, "server unavailable");
        class_3218 overworld = server.method_30002();
        if (overworld == null) return rejectConversation(villager, priority, "overworld unavailable");
        // Time comes from the overworld rather than the given world, so expiry ticks from every
        // dimension are comparable with each other and with tick().
        long now = overworld.method_8510();
        Bubble bubble = BUBBLES.get(villager.method_5667());
        // Example: a live CONVERSATION bubble (ordinal 2) blocks a SOCIAL line (ordinal 1) until
        // its expireTick passes, while equal or higher priority replaces it. An expired bubble or
        // one in another world never blocks.
        if (bubble != null && bubble.entity != null && !bubble.entity.method_31481()
                && bubble.entity.method_37908() == world && now < bubble.expireTick
                && priority.ordinal() < bubble.priority.ordinal()) {
            return rejectConversation(villager, priority, "live higher-priority bubble=" + bubble.priority
                    + " remainingTicks=" + (bubble.expireTick - now));
        }
        // A speaker with a live bubble of its own at the same priority is exempt from both caps,
        // because its new text replaces that bubble and the count does not grow.
        boolean hasLiveOwn = bubble != null && bubble.entity != null && !bubble.entity.method_31481()
                && bubble.entity.method_37908() == world && now < bubble.expireTick
                && bubble.priority == priority;
        // Example: with six live ambient bubbles a seventh ambient speaker is refused, but any of
        // those six may still update its own text.
        if (suppressedByAmbientCap(priority, hasLiveOwn, liveAmbientCount(now), AMBIENT_BUBBLE_CAP))
            return rejectConversation(villager, priority, "ambient cap");
        int liveConversations = liveConversationCount(now);
        if (suppressedByConversationCap(priority, hasLiveOwn, liveConversations, CONVERSATION_BUBBLE_CAP))
            return rejectConversation(villager, priority, "conversation cap live=" + liveConversations + " cap=" + CONVERSATION_BUBBLE_CAP);
        // Only AMBIENT and SOCIAL lines are hushed near a live conversation; CONVERSATION and
        // DRAMA pass this check.
        if (suppressedByConversationFocus(priority, inConversationFocus(world, villager, now)))
            return rejectConversation(villager, priority, "near another live conversation");
        // Solemn zones hush only AMBIENT lines; SOCIAL and higher still appear inside them.
        if (priority == Priority.AMBIENT && inSolemnZone(world, villager.method_23317(), villager.method_23321(), now))
            return rejectConversation(villager, priority, "solemn zone");

        // Built before the reuse-or-spawn choice so both paths show identical text.
        class_2561 content = buildContent(villager, rawText);
        // Reuse an existing healthy entity in the same world, even if it has expired.
        boolean reuse = bubble != null && bubble.entity != null && !bubble.entity.method_31481()
                && bubble.entity.method_37908() == world;
        if (reuse) {
            applyText(bubble.entity, content);
        } else {
            // Reaching this branch means the old entity is gone or sits in another world; one
            // still present elsewhere is removed so the speaker never owns two entities.
            if (bubble != null && bubble.entity != null && !bubble.entity.method_31481()) bubble.entity.method_31472();
            class_8113.class_8123 display = spawnBubble(world, villager, content);
            if (display == null) return rejectConversation(villager, priority, "text-display spawn failed");
            bubble = new Bubble();
            bubble.entity = display;
            bubble.villagerId = villager.method_5667();
            // put replaces any earlier Bubble stored for this UUID.
            BUBBLES.put(villager.method_5667(), bubble);
        }
        // Moves a reused bubble over the speaker at once instead of waiting for the next tick.
        position(bubble.entity, villager);
        // Durations of zero or less become 1 tick, so the bubble is live for at least the current
        // tick. Example: now=1000 with duration 60 gives expireTick 1060.
        bubble.expireTick = now + Math.max(1, durationTicks);
        bubble.priority = priority;
        // A new CONVERSATION bubble removes nearby routine bubbles so they do not overlap it.
        if (priority == Priority.CONVERSATION) dismissRoutineAround(world, villager, now);
        if (sceneBeat && priority == Priority.DRAMA) {
            // A zone records the dimension key and horizontal centre and lasts SOLEMN_TICKS; the
            // deque is trimmed from its oldest end to keep at most SOLEMN_MAX zones.
            SOLEMN_ZONES.addLast(new SolemnZone(world.method_27983(), villager.method_23317(), villager.method_23321(),
                    now + SOLEMN_TICKS));
            while (SOLEMN_ZONES.size() > SOLEMN_MAX) SOLEMN_ZONES.pollFirst();
        }
        return true;
    }

    /**
     * Always returns false so callers can return it directly; only CONVERSATION rejections are
     * reported to diagnostics.
     */
    private static boolean rejectConversation(class_1646 villager, Priority priority, String reason) {
        if (priority == Priority.CONVERSATION)
            Diagnostics.get().event("CONVERSATION_BUBBLE_REJECTED", villager, reason);
        return false;
    }

    // --- scene-beat solemn zones: ambient bubbles are hushed around a recent scene beat ---

    private record SolemnZone(class_5321<class_1937> world, double x, double z, long untilTick) {}

    /**
     * Ordered oldest first; appended in showInternal and pruned lazily by inSolemnZone.
     */
    private static final ArrayDeque<SolemnZone> SOLEMN_ZONES = new ArrayDeque<>();
    private static final int SOLEMN_TICKS = 400;
    private static final double SOLEMN_RADIUS_SQ = 24.0 * 24.0;
    private static final int SOLEMN_MAX = 8;

    /**
     * Walks every zone instead of stopping at the first hit, so expired zones are pruned on the
     * same pass; zones in another dimension are kept but ignored.
     */
    private static boolean inSolemnZone(class_3218 world, double x, double z, long now) {
        if (SOLEMN_ZONES.isEmpty()) return false;
        boolean hit = false;
        Iterator<SolemnZone> it = SOLEMN_ZONES.iterator();
        while (it.hasNext()) {
            SolemnZone zone = it.next();
            if (now >= zone.untilTick()) { it.remove(); continue; }
            if (zone.world().equals(world.method_27983())
                    && inHush(x - zone.x(), z - zone.z(), now, zone.untilTick(), SOLEMN_RADIUS_SQ)) hit = true;
        }
        return hit;
    }

    /** Pure predicate: is a point (dx/dz from the zone center) inside an active hush? */
    static boolean inHush(double dx, double dz, long now, long untilTick, double radiusSq) {
        // The boundary is inclusive. Example: dx=24 and dz=0 give 576, equal to 24*24, so the
        // point is hushed.
        return now < untilTick && dx * dx + dz * dz <= radiusSq;
    }

    /** Expires bubbles and keeps live ones above their speakers. */
    public static void tick(MinecraftServer server) {
        if (BUBBLES.isEmpty()) return;
        // Without an overworld there is no clock to measure expiry against, so everything is
        // cleared.
        if (server == null || server.method_30002() == null) { clear(); return; }
        long now = server.method_30002().method_8510();
        Iterator<Map.Entry<UUID, Bubble>> it = BUBBLES.entrySet().iterator();
        while (it.hasNext()) {
            Bubble b = it.next().getValue();
            // An entry is dropped once its entity is gone or its expireTick has passed; a
            // still-present expired entity is removed first.
            if (b.entity == null || b.entity.method_31481() || now >= b.expireTick) {
                if (b.entity != null && !b.entity.method_31481()) b.entity.method_31472();
                it.remove();
                continue;
            }
            // The owner is looked up by UUID in the bubble entity's own world, so a speaker that
            // is not found there, or is no longer alive, loses its bubble.
            class_1297 owner = ((class_3218) b.entity.method_37908()).method_14190(b.villagerId);
            if (owner instanceof class_1646 villager && villager.method_5805()) {
                position(b.entity, villager);
            } else {
                // Owner died or unloaded — drop the bubble silently.
                b.entity.method_31472();
                it.remove();
            }
        }
    }

    /**
     * Also empties the solemn zones, so no hush outlasts a clear.
     */
    public static void clear() {
        for (Bubble b : BUBBLES.values()) {
            if (b.entity != null && !b.entity.method_31481()) b.entity.method_31472();
        }
        BUBBLES.clear();
        SOLEMN_ZONES.clear();
    }

    /**
     * Only a CONVERSATION bubble is dismissed; other priorities are left alone. The two-argument
     * remove deletes the entry only if it still holds this Bubble.
     */
    public static void dismissConversation(UUID villagerId) {
        if (villagerId == null) return;
        Bubble bubble = BUBBLES.get(villagerId);
        if (bubble == null || bubble.priority != Priority.CONVERSATION) return;
        if (bubble.entity != null && !bubble.entity.method_31481()) bubble.entity.method_31472();
        BUBBLES.remove(villagerId, bubble);
    }

    public static int count() { return BUBBLES.size(); }

    /**
     * Counts AMBIENT or SOCIAL bubbles that have at least one CONVERSATION bubble in the same
     * world within 12 blocks. The break counts each routine bubble once however many conversations
     * are near, and expiry is not checked here, so bubbles awaiting tick still count.
     */
    public static int routineConversationOverlapCount() {
        int overlaps = 0;
        for (Bubble routine : BUBBLES.values()) {
            if ((routine.priority != Priority.AMBIENT && routine.priority != Priority.SOCIAL)
                    || routine.entity == null || routine.entity.method_31481()) continue;
            for (Bubble conversation : BUBBLES.values()) {
                if (conversation.priority != Priority.CONVERSATION || conversation.entity == null
                        || conversation.entity.method_31481()
                        || conversation.entity.method_37908() != routine.entity.method_37908()) continue;
                double dx = conversation.entity.method_23317() - routine.entity.method_23317();
                double dz = conversation.entity.method_23321() - routine.entity.method_23321();
                if (dx * dx + dz * dz <= CONVERSATION_FOCUS_RADIUS_SQ) {
                    overlaps++;
                    break;
                }
            }
        }
        return overlaps;
    }

    private static int liveAmbientCount(long now) {
        int count = 0;
        for (Bubble b : BUBBLES.values()) {
            if (b.priority == Priority.AMBIENT && b.entity != null
                    && !b.entity.method_31481() && now < b.expireTick) count++;
        }
        return count;
    }

    private static int liveConversationCount(long now) {
        int count = 0;
        for (Bubble b : BUBBLES.values()) {
            if (b.priority == Priority.CONVERSATION && b.entity != null
                    && !b.entity.method_31481() && now < b.expireTick) count++;
        }
        return count;
    }

    /**
     * Example: AMBIENT, no own bubble, 6 live and cap 6 gives true; the same call with hasLiveOwn
     * true gives false.
     */
    static boolean suppressedByAmbientCap(Priority priority, boolean hasLiveOwn, int liveAmbient, int cap) {
        return priority == Priority.AMBIENT && !hasLiveOwn && liveAmbient >= cap;
    }

    /**
     * Example: CONVERSATION with no own bubble is refused at 4 live against cap 4 and allowed at
     * 3.
     */
    static boolean suppressedByConversationCap(Priority priority, boolean hasLiveOwn, int liveConversations, int cap) {
        return priority == Priority.CONVERSATION && !hasLiveOwn && liveConversations >= cap;
    }

    static boolean suppressedByConversationFocus(Priority priority, boolean nearLiveConversation) {
        return nearLiveConversation && (priority == Priority.AMBIENT || priority == Priority.SOCIAL);
    }

    /**
     * Only unexpired CONVERSATION bubbles in the same world count, measured from the bubble
     * entity's position, which tick keeps over its speaker.
     */
    private static boolean inConversationFocus(class_3218 world, class_1646 villager, long now) {
        for (Bubble b : BUBBLES.values()) {
            if (b.priority != Priority.CONVERSATION || b.entity == null || b.entity.method_31481()
                    || b.entity.method_37908() != world || now >= b.expireTick) continue;
            double dx = b.entity.method_23317() - villager.method_23317();
            double dz = b.entity.method_23321() - villager.method_23321();
            if (dx * dx + dz * dz <= CONVERSATION_FOCUS_RADIUS_SQ) return true;
        }
        return false;
    }

    /**
     * Removes unexpired routine bubbles in the same world within 12 blocks of the speaker
     * horizontally; expired ones are left for tick. The two-argument remove deletes an entry only
     * if it still holds this Bubble.
     */
    private static void dismissRoutineAround(class_3218 world, class_1646 speaker, long now) {
        for (Map.Entry<UUID, Bubble> entry : BUBBLES.entrySet()) {
            Bubble b = entry.getValue();
            if ((b.priority != Priority.AMBIENT && b.priority != Priority.SOCIAL) || b.entity == null
                    || b.entity.method_31481() || b.entity.method_37908() != world || now >= b.expireTick) continue;
            double dx = b.entity.method_23317() - speaker.method_23317();
            double dz = b.entity.method_23321() - speaker.method_23321();
            if (dx * dx + dz * dz > CONVERSATION_FOCUS_RADIUS_SQ) continue;
            b.entity.method_31472();
            BUBBLES.remove(entry.getKey(), b);
        }
    }

    // --- internals ---

    private static class_2561 buildContent(class_1646 villager, String text) {
        String message = text;
        // Strip a single pair of asterisks wrapping the WHOLE text: "*she paces*" → "she paces".
        if (message.length() > 2 && message.startsWith("*") && message.endsWith("*")
                && message.indexOf('*', 1) == message.length() - 1) {
            String inner = message.substring(1, message.length() - 1);
            // A wrapper around only whitespace, such as "* *", keeps its asterisks.
            if (!inner.isBlank()) message = inner;
        }
        // When alwaysShowNames is off and method_5797 gives a non-blank name, that name is placed
        // on its own line above the message.
        if (!SapienceConfig.get().alwaysShowNames && villager.method_5797() != null) {
            String name = villager.method_5797().getString();
            if (name != null && !name.isBlank()) return class_2561.method_43470(name + "\n" + message);
        }
        return class_2561.method_43470(message);
    }

    private static class_8113.class_8123 spawnBubble(class_3218 world, class_1646 villager, class_2561 content) {
        class_8113.class_8123 display = new class_8113.class_8123(class_1299.field_42457, world);
        // Initial placement uses the same height formula as position: feet y plus method_17682
        // plus HEAD_OFFSET.
        display.method_5808(villager.method_23317(), villager.method_23318() + villager.method_17682() + HEAD_OFFSET, villager.method_23321(), 0.0F, 0.0F);
        class_2487 nbt = new class_2487();
        // The entity's own data is written out first, so the fields set below overlay a complete
        // tag before it is read back.
        display.method_5647(nbt);
        writeText(nbt, content);
        nbt.method_10582("billboard", "center");
        nbt.method_10548("view_range", viewRange());
        nbt.method_10569("line_width", 180);
        nbt.method_10569("teleport_duration", 2);
        display.method_5651(nbt);
        display.method_48910(READABLE_BACKGROUND);
        // Bit 1 of the text-display flags enables the text shadow.
        display.method_48912((byte) (display.method_48917() | 1));
        display.method_5780(TAG);
        // Returns null when the world refuses the spawn, which showInternal turns into a
        // rejection.
        return world.method_8649(display) ? display : null;
    }

    /** Deletes tagged text-displays in every world. */
    public static void sweepOrphans(MinecraftServer server) {
        // Matching entities are collected first and removed afterwards so the entity iteration is
        // not changed mid-walk. Matching is by tag alone, so bubbles still in the map are removed
        // as well, and tick drops their entries later.
        for (class_3218 world : server.method_3738()) {
            List<class_1297> doomed = new ArrayList<>();
            for (class_1297 entity : world.method_27909()) {
                if (entity instanceof class_8113.class_8123 && entity.method_5752().contains(TAG)) {
                    doomed.add(entity);
                }
            }
            for (class_1297 entity : doomed) entity.method_31472();
        }
    }

    private static void applyText(class_8113.class_8123 display, class_2561 content) {
        class_2487 nbt = new class_2487();
        display.method_5647(nbt);
        writeText(nbt, content);
        display.method_5651(nbt);
    }

    private static void writeText(class_2487 nbt, class_2561 content) {
        // Encodes the text to JSON with the codec; if that yields no result, it falls back to a
        // plain JSON string literal with backslashes and quotes escaped, losing any styling.
        String json = class_8824.field_46597.encodeStart(JsonOps.INSTANCE, content)
                .result()
                .map(Object::toString)
                .orElse(null);
        if (json == null) {
            json = "\"" + content.getString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        nbt.method_10582("text", json);
    }

    private static void position(class_8113.class_8123 display, class_1646 villager) {
        display.method_5814(villager.method_23317(), villager.method_23318() + villager.method_17682() + HEAD_OFFSET, villager.method_23321());
    }

    /** Map speechRadius onto the display's view_range, clamped to [0.25, 1.0]. */
    private static float viewRange() {
        double radius = SapienceConfig.get().speechRadius;
        // Example: speechRadius 24 gives 0.5; 6 gives 0.125, raised to 0.25; 96 gives 2, lowered
        // to 1.0.
        return (float) Math.max(0.25, Math.min(1.0, radius / 48.0));
    }

}
