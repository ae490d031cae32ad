/*
 * Registers the player-facing /villager command and the /sapience command tree on a Brigadier
 * dispatcher, and implements each command as a static handler that reads or forces state on
 * villager brains. Most handlers walk SmartVillagerManager's brain collection and filter it by the
 * living check, by world and by a squared-distance limit. They then reply through the command
 * source and return an int that Brigadier uses as the command result, usually 1/0 or a count. The
 * handlers share the singletons SmartVillagerManager, VillageManager, SocietySystem, Diagnostics
 * and SapienceConfig rather than any state of their own. register runs per dispatcher: with
 * development commands off it registers a reduced /sapience tree and returns before building the
 * full one, so the two trees never both exist.
 */
package com.allerel.sapience.command;

import com.allerel.sapience.SapienceMod;
import com.allerel.sapience.config.DevelopmentSettings;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.communication.DebugOverlay;
import com.allerel.sapience.villager.communication.SpeechBubbles;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.genetics.Genome;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.personality.Trait;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.society.SocietySystem;
import com.allerel.sapience.villager.village.RolePresentationCarrier;
import com.allerel.sapience.villager.village.RolePresentationPolicy;
import com.allerel.sapience.villager.village.VillageManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2262;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Has no instance state; every member is static and the class is reached only through register.
 */
public class SapienceCommands {

    /**
     * Builds the trees from literal and argument nodes. An .executes on a literal runs when the
     * input stops at that node, so bare /villager and bare /sapience each have their own default
     * handler.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // /villager alone inspects the nearest villager. /villager directions without a word
        // prints the landmark list, and with a word it asks for that landmark. The suggestion list
        // only offers completions: StringArgumentType.word() still accepts any single word, which
        // reaches askDirections unchanged.
        dispatcher.register(class_2170.method_9247("villager")
            // /villager directions — ask the nearest villager for a remembered route
            .then(class_2170.method_9247("directions")
                .then(class_2170.method_9244("landmark", StringArgumentType.word())
                    .suggests((ctx, builder) -> class_2172.method_9265(
                        java.util.List.of("home", "food", "water", "wood", "stone", "danger"),
                        builder))
                    .executes(ctx -> askDirections(ctx.getSource(),
                        StringArgumentType.getString(ctx, "landmark"))))
                .executes(ctx -> directionHelp(ctx.getSource())))
            .executes(ctx -> inspectNearest(ctx.getSource()))
        );

        // Without development commands only the public subset is registered.
        if (!DevelopmentSettings.developmentCommandsEnabled()) {
            // The reduced tree calls the same handler methods as the full tree, so a change to
            // stats, recap, version, reload and the others reaches both. Of its entries only
            // reload carries the .requires gate.
            dispatcher.register(class_2170.method_9247("sapience")
                .then(class_2170.method_9247("stats")
                    .executes(ctx -> villageStats(ctx.getSource())))
                .then(class_2170.method_9247("recap")
                    .executes(ctx -> recap(ctx.getSource())))
                .then(class_2170.method_9247("version")
                    .executes(ctx -> version(ctx.getSource())))
                .then(class_2170.method_9247("reload").requires(s -> s.method_9259(2))
                    .executes(ctx -> reload(ctx.getSource())))
                .then(class_2170.method_9247("villages")
                    .executes(ctx -> listVillages(ctx.getSource())))
                .then(class_2170.method_9247("history")
                    .executes(ctx -> showHistory(ctx.getSource())))
                .then(class_2170.method_9247("legend")
                    .executes(ctx -> printLegend(ctx.getSource())))
                .then(class_2170.method_9247("help")
                    .executes(ctx -> printHelp(ctx.getSource())))
                .executes(ctx -> villageStats(ctx.getSource()))
            );
            // Returning here keeps the development entries below from also being registered under
            // /sapience.
            return;
        }

        // Full tree, registered only when development commands are enabled. Entries gated by
        // .requires(s -> s.method_9259(2)) are withheld from sources that fail that predicate.
        // stats, recap, version, villages, help, legend and history carry no gate.
        dispatcher.register(class_2170.method_9247("sapience")
            .then(class_2170.method_9247("stats")
                .executes(ctx -> villageStats(ctx.getSource())))
            .then(class_2170.method_9247("recap")
                .executes(ctx -> recap(ctx.getSource())))
            // which build is installed
            .then(class_2170.method_9247("version")
                .executes(ctx -> {
                    // Inline copy of version(): same mod id and same translation key. When no mod
                    // container with id "sapiencelv" is present, the reply shows "unknown" instead
                    // of failing.
                    String ver = net.fabricmc.loader.api.FabricLoader.getInstance()
                        .getModContainer("sapiencelv")
                        .map(m -> m.getMetadata().getVersion().getFriendlyString())
                        .orElse("unknown");
                    // The version string is passed as the argument of the translation key, so the
                    // wording lives in the language file.
                    ctx.getSource().method_9226(() -> class_2561.method_43469("command.sapiencelv.version", ver), false);
                    return 1;
                })
            )
            // admin: reload the config without a restart
            .then(class_2170.method_9247("reload").requires(s -> s.method_9259(2))
                .executes(ctx -> {
                    // Inline copy of reload(). Both the translation key and the command result
                    // follow the boolean that SapienceConfig.reload() returns.
                    boolean ok = SapienceConfig.reload();
                    ctx.getSource().method_9226(() -> class_2561.method_43471(
                        ok ? "command.sapiencelv.reload.ok" : "command.sapiencelv.reload.fail"), true);
                    return ok ? 1 : 0;
                })
            )
            // debug dump + on-screen overlay toggle
            .then(class_2170.method_9247("debug").requires(s -> s.method_9259(2))
                .executes(ctx -> debugDump(ctx.getSource()))
                .then(class_2170.method_9247("overlay")
                    .executes(ctx -> toggleOverlay(ctx.getSource()))
                )
            )
            .then(class_2170.method_9247("detstate").requires(s -> s.method_9259(2))
                .executes(ctx -> determinismState(ctx.getSource()))
            )
            .then(class_2170.method_9247("persiststate").requires(s -> s.method_9259(2))
                .executes(ctx -> persistenceState(ctx.getSource()))
            )
            .then(class_2170.method_9247("villages")
                .executes(ctx -> listVillages(ctx.getSource()))
            )
            .then(class_2170.method_9247("watch").requires(s -> s.method_9259(2))
                .executes(ctx -> watchNearest(ctx.getSource()))
            )
            .then(class_2170.method_9247("help")
                .executes(ctx -> printHelp(ctx.getSource()))
            )
            .then(class_2170.method_9247("legend")
                .executes(ctx -> printLegend(ctx.getSource()))
            )
            .then(class_2170.method_9247("devhelp").requires(s -> s.method_9259(2))
                .executes(ctx -> printDevHelp(ctx.getSource()))
            )

            // ── /sapience testbed — interactive feature sandbox ──
            .then(class_2170.method_9247("testbed")
                .requires(s -> s.method_9259(2))
                .executes(ctx -> setupTestbed(ctx.getSource()))
            )
            // Staged screenshot scene, separate from /sapience testbed because it
            // stages moods as well as props.
            .then(class_2170.method_9247("showcase")
                .requires(s -> s.method_9259(2))
                .executes(ctx -> setupShowcase(ctx.getSource()))
            )
            // ── debug/dev helpers ────────────────────────────────────────────
            .then(class_2170.method_9247("mine").requires(s -> s.method_9259(2))
                .executes(ctx -> forceMineNear(ctx.getSource())))
            .then(class_2170.method_9247("chop").requires(s -> s.method_9259(2))
                .executes(ctx -> forceChopNear(ctx.getSource())))
            .then(class_2170.method_9247("choptarget").requires(s -> s.method_9259(2))
                .then(class_2170.method_9244("pos", class_2262.method_9698())
                    .executes(ctx -> forceChopTargetNear(ctx.getSource(),
                        class_2262.method_48299(ctx, "pos")))))
            .then(class_2170.method_9247("shieldtest").requires(s -> s.method_9259(2))
                .executes(ctx -> forceShieldTest(ctx.getSource())))
            .then(class_2170.method_9247("combathittest").requires(s -> s.method_9259(2))
                .executes(ctx -> forceCombatHitTest(ctx.getSource())))
            .then(class_2170.method_9247("build").requires(s -> s.method_9259(2))
                .executes(ctx -> forceBuildNear(ctx.getSource())))
            .then(class_2170.method_9247("buildtype").requires(s -> s.method_9259(2))
                .then(class_2170.method_9244("type", StringArgumentType.word())
                    .executes(ctx -> forceBuildTypeNear(ctx.getSource(),
                        StringArgumentType.getString(ctx, "type")))))
            .then(class_2170.method_9247("buildat").requires(s -> s.method_9259(2))
                .then(class_2170.method_9244("type", StringArgumentType.word())
                    .executes(ctx -> forceBuildAtNear(ctx.getSource(),
                        StringArgumentType.getString(ctx, "type")))))
            .then(class_2170.method_9247("givebuild").requires(s -> s.method_9259(2))
                .executes(ctx -> forceGiveBuildNear(ctx.getSource())))
            .then(class_2170.method_9247("giveseeds").requires(s -> s.method_9259(2))
                .executes(ctx -> forceGiveSeedsNear(ctx.getSource())))
            .then(class_2170.method_9247("drainrest").requires(s -> s.method_9259(2))
                .executes(ctx -> forceDrainRestNear(ctx.getSource())))
            .then(class_2170.method_9247("forcesleep").requires(s -> s.method_9259(2))
                .executes(ctx -> forceSleepNear(ctx.getSource())))
            .then(class_2170.method_9247("drainhunger").requires(s -> s.method_9259(2))
                .executes(ctx -> forceDrainHungerNear(ctx.getSource())))
            .then(class_2170.method_9247("placecottage").requires(s -> s.method_9259(2))
                .executes(ctx -> placeHomeNear(ctx.getSource(),
                    com.allerel.sapience.villager.building.Blueprint.Type.FAMILY_COTTAGE, false)))
            .then(class_2170.method_9247("placegrouphouse").requires(s -> s.method_9259(2))
                .executes(ctx -> placeHomeNear(ctx.getSource(),
                    com.allerel.sapience.villager.building.Blueprint.Type.GROUP_HOUSE, false)))
            .then(class_2170.method_9247("placerepair").requires(s -> s.method_9259(2))
                .executes(ctx -> placeHomeNear(ctx.getSource(),
                    com.allerel.sapience.villager.building.Blueprint.Type.FAMILY_COTTAGE, true)))
            .then(class_2170.method_9247("forage").requires(s -> s.method_9259(2))
                .executes(ctx -> forceForageNear(ctx.getSource())))
            .then(class_2170.method_9247("farm").requires(s -> s.method_9259(2))
                .executes(ctx -> forceFarmNear(ctx.getSource())))
            .then(class_2170.method_9247("conversationtest").requires(s -> s.method_9259(2))
                .executes(ctx -> forceConversationTest(ctx.getSource())))
            .then(class_2170.method_9247("socialfreeze").requires(s -> s.method_9259(2))
                .executes(ctx -> forceSocialFreeze(ctx.getSource())))
            .then(class_2170.method_9247("babyspeak").requires(s -> s.method_9259(2))
                .executes(ctx -> forceBabySpeak(ctx.getSource())))
            .then(class_2170.method_9247("forceengage").requires(s -> s.method_9259(2))
                .executes(ctx -> forceEngageNear(ctx.getSource())))
            // ── relationship engine helpers ──────────────────────────────────
            .then(class_2170.method_9247("grudge").requires(s -> s.method_9259(2))
                .executes(ctx -> forceGrudge(ctx.getSource(), false))
                .then(class_2170.method_9247("player").executes(ctx -> forceGrudge(ctx.getSource(), true)))
                .then(class_2170.method_9247("one").executes(ctx -> forceGrudgeOne(ctx.getSource())))
            )
            .then(class_2170.method_9247("bond").requires(s -> s.method_9259(2))
                .executes(ctx -> forceBond(ctx.getSource()))
            )
            .then(class_2170.method_9247("history")
                .executes(ctx -> showHistory(ctx.getSource()))
            )
            .then(class_2170.method_9247("report").requires(s -> s.method_9259(2))
                .executes(ctx -> {
                    // The file size is read only after fullReport returns, so the byte count shown
                    // belongs to the report just written.
                    Diagnostics d = Diagnostics.get();
                    boolean ok = d.fullReport();
                    Path f = d.getFile();
                    // bytes stays 0 when getFile gives null or when Files.size throws. The catch
                    // drops only the size and leaves the outcome alone.
                    long bytes = 0L;
                    try {
                        if (f != null) bytes = Files.size(f);
                    } catch (Exception e) {
                        // the size is informational only
                    }
                    // Success or failure is decided by fullReport's boolean alone. A null file
                    // path only removes the arrow and path from the success text.
                    String msg = ok
                        ? "§aDiagnostics report written §7(" + bytes + " bytes)"
                            + (f != null ? " §7→ " + f.toAbsolutePath() : "")
                        : "§cDiagnostics report FAILED; nothing was written. The diagnostics folder is not writable, so check the server log.";
                    ctx.getSource().method_9226(() -> class_2561.method_43470(msg), false);
                    return ok ? 1 : 0;
                })
            )
            .then(class_2170.method_9247("leakcheck").requires(s -> s.method_9259(2))
                .executes(ctx -> {
                    // Both the reply and the command result follow leakCheck's boolean.
                    boolean ok = Diagnostics.get().leakCheck();
                    ctx.getSource().method_9226(() -> class_2561.method_43470(ok
                        ? "§aLeakcheck written to diagnostics log."
                        : "§cLeakcheck FAILED; diagnostics output is unavailable."), false);
                    return ok ? 1 : 0;
                })
            )
            .then(class_2170.method_9247("perfreset").requires(s -> s.method_9259(2))
                // Reopens the performance window; the session freeze history is kept.
                .executes(ctx -> {
                    Diagnostics.get().resetPerformanceWindow();
                    ctx.getSource().method_9226(() -> class_2561.method_43470(
                        "§aPerformance window reset; session freeze history retained."),
                        false);
                    return 1;
                })
            )
            .then(class_2170.method_9247("mark").requires(s -> s.method_9259(2))
                // Operator note for an observed moment, written to the diagnostics log.
                .then(class_2170.method_9244("note", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        // greedyString takes the rest of the input, spaces included, so "/sapience
                        // mark door left open" records "door left open". The bare form below
                        // records the fixed text "(no note)".
                        String note = StringArgumentType.getString(ctx, "note");
                        Diagnostics.get().mark(note);
                        ctx.getSource().method_9226(() -> class_2561.method_43470(
                            "§aMarked this moment: §f" + note), false);
                        return 1;
                    }))
                .executes(ctx -> {
                    Diagnostics.get().mark("(no note)");
                    ctx.getSource().method_9226(() -> class_2561.method_43470(
                        "§aMarked this moment in the diagnostics log."), false);
                    return 1;
                })
            )
            .then(class_2170.method_9247("bubbletest").requires(s -> s.method_9259(2))
                // Speech-bubble renderer check: shows a line above the first
                // villager found in a server world.
                .executes(ctx -> {
                    // Stops at the first brain whose villager's world is a class_3218. Brains in
                    // any other world are passed over, and 0 is returned only when none matches.
                    for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
                        class_1646 v = b.getVillager();
                        if (v.method_37908() instanceof net.minecraft.class_3218 sw) {
                            SpeechBubbles.show(sw, v, "Inner thought: are you watching me?",
                                200, SpeechBubbles.Priority.DRAMA);
                            ctx.getSource().method_9226(() -> class_2561.method_43470(
                                "Bubble shown on villager " + v.method_5845() + " at " + v.method_24515()),
                                false);
                            return 1;
                        }
                    }
                    ctx.getSource().method_9213(class_2561.method_43470("No villager brains active."));
                    return 0;
                })
            )
            .then(class_2170.method_9247("selftest").requires(s -> s.method_9259(2))
                .executes(ctx -> runSelfTest(ctx.getSource())))

            // ── bounded forced conditions for acceptance tests ───────
            .then(class_2170.method_9247("kindtest").requires(s -> s.method_9259(2))
                // Needs exactly one distinct kindcomforter and kindgriever; the
                // fixture drives the grief and console beats and separately reports
                // what the griever learned about the comforter.
                .executes(ctx -> forceKindTest(ctx.getSource()))
            )
            .then(class_2170.method_9247("coverstate").requires(s -> s.method_9259(2))
                // Read-only: reports, for each nearby villager, its village
                // membership and its nearest completed home.
                .executes(ctx -> reportCoverState(ctx.getSource()))
            )
            .then(class_2170.method_9247("lodstate").requires(s -> s.method_9259(2))
                // Read-only diagnostic: reports the current live fidelity tier,
                // never mutating villager state.
                .executes(ctx -> reportLodState(ctx.getSource()))
            )
            .then(class_2170.method_9247("setlod").requires(s -> s.method_9259(2))
                // Overrides the LOD distance on nearby villagers; -1 clears it.
                .then(class_2170.method_9244("dist", IntegerArgumentType.integer(-1))
                    .executes(ctx -> forceSetLod(ctx.getSource(),
                        IntegerArgumentType.getInteger(ctx, "dist"))))
            )
            .then(class_2170.method_9247("lodgathertest").requires(s -> s.method_9259(2))
                // Forces a gathering villager into the background tier for 40 ticks,
                // then reports that the work session's taskTicks advanced.
                .executes(ctx -> forceLodGatherTest(ctx.getSource()))
            )
            .then(class_2170.method_9247("lodresttest").requires(s -> s.method_9259(2))
                // Same distance harness as lodgathertest, but checks that REST
                // recovers over 40 forced background ticks.
                .executes(ctx -> forceLodRestTest(ctx.getSource()))
            )
            .then(class_2170.method_9247("lodmealtest").requires(s -> s.method_9259(2))
                .executes(ctx -> forceLodMealTest(ctx.getSource())))
            .then(class_2170.method_9247("velocitytest").requires(s -> s.method_9259(2))
                .executes(ctx -> forceVelocityTest(ctx.getSource())))
            .then(class_2170.method_9247("utilityminer").requires(s -> s.method_9259(2))
                .executes(ctx -> stageUtilityMiner(ctx.getSource())))

            .executes(ctx -> villageStats(ctx.getSource()))
        );
    }

    /** Nearest living villager brain to an entity within a radius. */
    private static VillagerBrain nearestBrain(net.minecraft.class_1297 origin, double radius) {
        // Starting bestSq at radius² means only villagers strictly inside the radius can win. With
        // radius 16, a villager 15 blocks away (225) beats the bound of 256, while one exactly 16
        // blocks away does not. Ties keep the first brain met in the manager's iteration order,
        // and null comes back when nothing qualifies.
        VillagerBrain best = null; double bestSq = radius * radius;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            // Brains whose villager is missing or fails the living check are skipped, so a brain
            // without a live body is never returned.
            if (v == null || !v.method_5805()) continue;
            double d = v.method_5858(origin);
            if (d < bestSq) { bestSq = d; best = b; }
        }
        return best;
    }

    /** The nearest living villager brain other than 'exclude', within a radius. */
    private static VillagerBrain secondNearestBrain(net.minecraft.class_1297 origin,
                                                    VillagerBrain exclude, double radius) {
        // Same search as nearestBrain, except that the excluded brain is skipped by reference, so
        // the result is never that brain.
        VillagerBrain best = null; double bestSq = radius * radius;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b == exclude) continue;
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            double d = v.method_5858(origin);
            if (d < bestSq) { bestSq = d; best = b; }
        }
        return best;
    }

    /** Grades one self-test feature: increments the right tally, emits a
     *  log line and a player-visible PASS/FAIL line. */
    private static void selfReport(class_2168 src, int[] tally,
                                   String name, boolean ok, String detail) {
        // tally is a two-slot array so this helper can update the caller's counts in place: slot 0
        // counts passes and slot 1 counts failures. runSelfTest reads both at the end for its
        // summary and its result.
        if (ok) tally[0]++; else tally[1]++;
        SapienceMod.LOGGER.info("[SELFTEST] {} {} :: {}", ok ? "PASS" : "FAIL", name, detail);
        // The player line repeats the name and detail after a green tick or a red cross; the §
        // sequences are colour codes.
        src.method_9226(() -> class_2561.method_43470((ok ? "§a✔ " : "§c✘ ") + name + " §7" + detail), false);
    }

    /**
     * The reply prints KINDTEST_KNOWSKIND as 1 or 0 once the fixture runs, or -1 when the tagged
     * villagers are not set up. The command result is 1 only for 1, so a missing setup and a
     * failed outcome both return 0.
     */
    private static int forceKindTest(class_2168 source) {
        net.minecraft.class_243 at = source.method_9222();
        java.util.List<VillagerBrain> comforters = new java.util.ArrayList<>();
        java.util.List<VillagerBrain> grievers = new java.util.ArrayList<>();
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            // 64.0 is compared with a squared distance, so the search radius is 8 blocks.
            // Villagers in another world are skipped before any tag is read.
            if (v == null || !v.method_5805() || v.method_37908() != source.method_9225()
                || v.method_5707(at) > 64.0) continue;
            // The two tags are checked independently, so one villager with both tags lands in both
            // lists; the check below rejects that case.
            if (v.method_5752().contains("kindcomforter")) comforters.add(b);
            if (v.method_5752().contains("kindgriever")) grievers.add(b);
        }
        // Needs exactly one of each tag on two different brains. Zero, two or more of either tag,
        // or a single villager holding both, ends the fixture with result 0.
        if (comforters.size() != 1 || grievers.size() != 1 || comforters.get(0) == grievers.get(0)) {
            source.method_9213(class_2561.method_43470(
                "KINDTEST_KNOWSKIND=-1 (need exactly one distinct local kindcomforter and kindgriever)"));
            return 0;
        }
        VillagerBrain comforter = comforters.get(0);
        VillagerBrain griever = grievers.get(0);
        class_1646 cv = comforter.getVillager(), gv = griever.getVillager();
        // getOrCreate is called on both sides because each direction is a separate Relationship
        // object, and both must be raised.
        var relA = comforter.getSocialNetwork().getOrCreate(gv.method_5667());
        var relB = griever.getSocialNetwork().getOrCreate(cv.method_5667());
        // Gifts both sides until each overall disposition reaches 0.65, for at most 60 rounds. If
        // the cap is hit first, the fixture still carries on with whatever disposition was
        // reached.
        for (int i = 0; i < 60 && (relA.getOverallDisposition() < 0.65f
                || relB.getOverallDisposition() < 0.65f); i++) {
            relA.onGift(3.0f);
            relB.onGift(3.0f);
        }

        // Grief starts before the comforter's perception is refreshed, so the refresh finds the
        // griever already grieving when the three console beats run.
        griever.getPsychologySystem().beginGrief(0.85f);
        comforter.debugRefreshPerception();
        for (int i = 0; i < 3; i++) comforter.debugConsoleBeat(gv.method_5667());
        // The answer is read from the griever's knowledge about the comforter's UUID, not the
        // other way round.
        boolean knowsKind = griever.getKnowledge().knows(cv.method_5667(),
            com.allerel.sapience.villager.knowledge.KnowledgeSystem.Topic.IS_KIND);
        int result = knowsKind ? 1 : 0;
        source.method_9226(() -> class_2561.method_43470("§aKINDTEST_KNOWSKIND=" + result
            + " §7(does the comforted villager now know its comforter is kind?)"), false);
        return result;
    }

    /**
     * Writes the requested distance to every brain that lodBrainsNear selects (living, same world,
     * within 24 blocks). The int is stored in debugLodDistOverride, which the LOD tests set back
     * to -1.0 to clear. The result is the number of villagers touched, so 0 means nobody was in
     * range.
     */
    private static int forceSetLod(class_2168 source, int dist) {
        java.util.List<VillagerBrain> selected = lodBrainsNear(source);
        for (VillagerBrain b : selected) b.debugLodDistOverride = dist;
        int cnt = selected.size();
        source.method_9226(() -> class_2561.method_43470("§aSETLOD: forced LOD dist=" + dist
            + " on " + cnt + " villager(s)"), false);
        return cnt;
    }

    private static int reportLodState(class_2168 source) {
        java.util.List<VillagerBrain> selected = lodBrainsNear(source);
        // The receipt is LODSTATE|count=N followed by |uuid=TIER for each villager. Because
        // lodBrainsNear sorts by UUID, two runs over the same villagers list them in the same
        // order and can be compared as text.
        StringBuilder receipt = new StringBuilder("LODSTATE|count=").append(selected.size());
        for (VillagerBrain brain : selected) {
            receipt.append('|')
                .append(brain.getVillager().method_5667())
                .append('=')
                .append(brain.currentSimulationTier().name());
        }
        String result = receipt.toString();
        source.method_9226(() -> class_2561.method_43470(result), false);
        return selected.size();
    }

    /**
     * Read-only receipt such as COVERSTATE|count=1|<uuid>=village:1,home:FAMILY_COTTAGE@10,64,-3,
     * with one entry per villager within 24 blocks, sorted by UUID.
     */
    private static int reportCoverState(class_2168 source) {
        java.util.List<VillagerBrain> selected = lodBrainsNear(source);
        VillageManager villages = VillageManager.getInstance();
        StringBuilder receipt = new StringBuilder("COVERSTATE|count=")
            .append(selected.size());
        for (VillagerBrain brain : selected) {
            class_1646 body = brain.getVillager();
            UUID id = body.method_5667();
            boolean hasVillage = villages.hasVillage(id);
            // The third argument is a squared distance, so homes up to 64 blocks from the
            // villager's block position are considered.
            net.minecraft.class_2338 home = villages.nearestCompletedHome(
                id, body.method_24515(), 64.0 * 64.0);
            // The type is looked up only when a home was found. A home whose type lookup yields
            // null prints INVALID rather than NONE, which keeps "no home" apart from "home without
            // a type".
            com.allerel.sapience.villager.building.Blueprint.Type type = home == null
                ? null : villages.completedHomeType(id, home);
            receipt.append('|').append(id)
                .append("=village:").append(hasVillage ? 1 : 0)
                .append(",home:");
            if (home == null) {
                receipt.append("NONE");
            } else {
                receipt.append(type == null ? "INVALID" : type.name())
                    .append('@').append(home.method_10263())
                    .append(',').append(home.method_10264())
                    .append(',').append(home.method_10260());
            }
        }
        String result = receipt.toString();
        source.method_9226(() -> class_2561.method_43470(result), false);
        return selected.size();
    }

    /**
     * Shared selector for the LOD and cover reports and for setlod: living villagers in the
     * source's world within 24 blocks (576 squared) of the source position.
     */
    private static java.util.List<VillagerBrain> lodBrainsNear(class_2168 source) {
        net.minecraft.class_243 at = source.method_9222();
        java.util.List<VillagerBrain> selected = new java.util.ArrayList<>();
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v != null && v.method_5805()
                && v.method_37908() == source.method_9225()
                && v.method_5707(at) <= 24.0 * 24.0) {
                selected.add(b);
            }
        }
        // Sorting by UUID makes the order independent of the manager's iteration order, which is
        // what lets receipts from separate runs line up.
        selected.sort(java.util.Comparator.comparing(b -> b.getVillager().method_5667()));
        return selected;
    }

    /**
     * Picks the first working gatherer in the manager's iteration order. There is no world or
     * distance filter, so the villager tested can be any loaded one.
     */
    private static int forceLodGatherTest(class_2168 source) {
        VillagerBrain worker = null;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b.getVillager() != null && b.getVillager().method_5805()
                && b.getGatheringSystem().isWorking()) { worker = b; break; }
        }
        if (worker == null) {
            source.method_9213(class_2561.method_43470(
                "LODGATHER=-1 (no villager currently gathering; run during the work phase)"));
            return 0;
        }
        // 60.0 is the override the LOD fixtures use to place a brain in the background tier, as
        // the command's own comment describes. It is set before the baseline is read, so all 40
        // ticks run under it.
        worker.debugLodDistOverride = 60.0;
        long before = worker.getGatheringSystem().getLifetimeGatherTicks();
        // The 40 tick() calls run synchronously inside the command, on top of whatever normal
        // ticking the brain gets.
        for (int i = 0; i < 40; i++) worker.tick();
        long after = worker.getGatheringSystem().getLifetimeGatherTicks();
        // -1.0 clears the override before the reply is built, so the villager goes back to its
        // normal tier.
        worker.debugLodDistOverride = -1.0;
        // delta is the lifetime gather ticks gained across the 40 forced ticks. For example, 120
        // before and 160 after gives 40 and a pass, while 0 means the work stayed frozen and the
        // result is 0.
        long delta = after - before;
        source.method_9226(() -> class_2561.method_43470("§aLODGATHER=" + delta
            + " (gather taskTicks advanced while BACKGROUND; >0 ⇒ the keep-alive ticks frozen work)"), false);
        return delta > 0 ? 1 : 0;
    }

    /**
     * Picks the nearest qualifying villager in this world, with ties broken by UUID so the pick
     * repeats across runs. Besides being alive, it must stand more than 8 above the world's
     * method_31607 value, fail method_5799, be out of combat and pass debugCanRunTickProbe.
     */
    private static int forceLodRestTest(class_2168 source) {
        VillagerBrain v = SmartVillagerManager.getInstance().getAllBrains().stream()
            .filter(b -> b.getVillager() != null && b.getVillager().method_5805()
                && b.getVillager().method_37908() == source.method_9225()
                && b.getVillager().method_23318()
                    > source.method_9225().method_31607() + 8
                && !b.getVillager().method_5799()
                && !b.getCombatSystem().isInCombat() && b.debugCanRunTickProbe())
            .sorted(java.util.Comparator
                .<VillagerBrain>comparingDouble(b -> b.getVillager()
                    .method_5707(source.method_9222()))
                .thenComparing(b -> b.getVillager().method_5667()))
            .findFirst().orElse(null);
        if (v == null) {
            source.method_9213(class_2561.method_43470("LODREST=-999 (no safe villager available)"));
            return 0;
        }
        // REST is drained before the baseline is read, so the measurement starts low and any rise
        // over the 40 ticks is recovery.
        v.debugDrainRest();
        v.debugLodDistOverride = 60.0;
        float before = v.debugRestSatisfaction();
        for (int i = 0; i < 40; i++) v.tick();
        float after = v.debugRestSatisfaction();
        v.debugLodDistOverride = -1.0;
        // The change is scaled by 1000 and rounded, so going from 0.120 to 0.153 reads as 33.
        // Anything that rounds to 0, such as a gain below 0.0005, counts as a fail.
        int delta = Math.round((after - before) * 1000.0f);
        source.method_9226(() -> class_2561.method_43470("§aLODREST=" + delta
            + " (REST recovered off-camera at night; >0 ⇒ the night-recovery fires"
            + " instead of decay-only)"), false);
        return delta > 0 ? 1 : 0;
    }

    // ── diagnostics · self-test · hard fixtures ────────────────────

    private static int version(class_2168 source) {
        // Reads the friendly version of the loaded mod container with id "sapiencelv" and falls
        // back to "unknown". The reduced tree calls this method; the full tree carries the same
        // code inline.
        String ver = net.fabricmc.loader.api.FabricLoader.getInstance()
            .getModContainer("sapiencelv")
            .map(m -> m.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");
        source.method_9226(() -> class_2561.method_43469("command.sapiencelv.version", ver), false);
        return 1;
    }

    /**
     * Used by the reduced tree. The result is 1 when SapienceConfig.reload() reports success and 0
     * otherwise.
     */
    private static int reload(class_2168 source) {
        boolean ok = SapienceConfig.reload();
        source.method_9226(() -> class_2561.method_43471(
            ok ? "command.sapiencelv.reload.ok" : "command.sapiencelv.reload.fail"), true);
        return ok ? 1 : 0;
    }

    /**
     * Same harness as forceLodRestTest, applied to HUNGER. The pick needs debugCanEatTickProbe in
     * place of the combat and tick-probe checks, and the run lasts 100 ticks instead of 40.
     */
    private static int forceLodMealTest(class_2168 source) {
        // Deterministic pick: the nearest safe villager in this world, ties broken by UUID.
        VillagerBrain v = SmartVillagerManager.getInstance().getAllBrains().stream()
            .filter(b -> b.getVillager() != null && b.getVillager().method_5805()
                && b.getVillager().method_37908() == source.method_9225()
                && b.getVillager().method_23318()
                    > source.method_9225().method_31607() + 8
                && !b.getVillager().method_5799() && b.debugCanEatTickProbe())
            .sorted(java.util.Comparator
                .<VillagerBrain>comparingDouble(b -> b.getVillager()
                    .method_5707(source.method_9222()))
                .thenComparing(b -> b.getVillager().method_5667()))
            .findFirst().orElse(null);
        if (v == null) {
            source.method_9213(class_2561.method_43470("LODMEAL=-999 (no safe villager available)"));
            return 0;
        }
        // debugDrainHunger lowers HUNGER. The drainhunger command's reply says it also hands over
        // bread, which is the carried food this test expects to be eaten while in the background
        // tier.
        v.debugDrainHunger();
        v.debugLodDistOverride = 60.0;
        float before = v.debugHungerSatisfaction();
        for (int i = 0; i < 100; i++) v.tick();
        float after = v.debugHungerSatisfaction();
        v.debugLodDistOverride = -1.0;
        // Same ×1000 rounding as LODREST; the result is 1 only when HUNGER rose.
        int delta = Math.round((after - before) * 1000.0f);
        source.method_9226(() -> class_2561.method_43470("§aLODMEAL=" + delta
            + " (HUNGER gained from carried food while BACKGROUND; >0 proves off-tier meal completion)"), false);
        return delta > 0 ? 1 : 0;
    }

    /**
     * Takes the first living villager in iteration order, in any world, and checks the out-of-tier
     * speed clamp with a single forced tick.
     */
    private static int forceVelocityTest(class_2168 source) {
        VillagerBrain v = null;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b.getVillager() != null && b.getVillager().method_5805()) { v = b; break; }
        }
        if (v == null) {
            source.method_9213(class_2561.method_43470("VELTEST_HS=-1 (no villager)"));
            return 0;
        }
        v.debugLodDistOverride = 60.0;
        // The forced velocity is (5, 0, 5), a horizontal speed of about 7.07 before the tick. The
        // test passes only if one tick under the 60.0 override brings it to 0.8 or below.
        v.getVillager().method_18800(5.0, 0.0, 5.0);
        v.tick();
        v.debugLodDistOverride = -1.0;
        net.minecraft.class_243 vel = v.getVillager().method_18798();
        // Only x and z count, so vertical speed from falling or jumping cannot fail the check.
        double hs = Math.sqrt(vel.field_1352 * vel.field_1352 + vel.field_1350 * vel.field_1350);
        source.method_9226(() -> class_2561.method_43470(String.format(Locale.ROOT, "§aVELTEST_HS=%.2f (forced runaway, clamped off-camera; <=0.8 means the out-of-tier clamp holds)", hs)), false);
        return hs <= 0.8 ? 1 : 0;
    }

    /**
     * Player-only self-test run against the villager nearest the player. Each stage drives real
     * interaction methods, grades the outcome through selfReport and adds to tally. Later stages
     * depend on earlier ones: dismissal needs recruitment, and the private leak needs a named
     * dead. The command result is 1 only when nothing failed.
     */
    private static int runSelfTest(class_2168 source) {
        // Both bindings are needed: the player is the actor and sw builds the damage source. A
        // console source or a non-server world aborts before anything changes.
        if (!(source.method_9228() instanceof class_3222 player
                && player.method_37908() instanceof class_3218 sw)) {
            source.method_9213(class_2561.method_43470(
                "Run /sapience selftest as a player. It tests player-villager interactions."));
            return 0;
        }
        VillagerBrain target = nearestBrain(player, 16.0);
        if (target == null) {
            source.method_9213(class_2561.method_43470(
                "No villager within 16 blocks. Run /sapience testbed first, then stand near one."));
            return 0;
        }
        class_1646 v = target.getVillager();
        UUID pid = player.method_5667();
        int[] tally = {0, 0};
        // Start from a clean slate: no grudge and not following.
        target.getPsychologySystem().debugSetGrudge(pid, 0.0f);
        // onSneakInteract toggles following, so it is called only when the villager already
        // follows. Calling it unconditionally could start following instead of stopping it.
        if (target.isFollowing()) target.onSneakInteract(player);
        // One greeting happens before the baseline disposition is read, so the gift stage measures
        // only what the gifts add.
        target.onPlayerInteract(player);
        source.method_9226(() -> class_2561.method_43470("§6§l[Sapience self-test] §r§7on "
            + target.getVillagerName()), false);

        float dispBefore = target.getSocialNetwork().getOrCreate(pid).getOverallDisposition();
        int gifts;
        // Gives stacks of 4 of the same item the testbed hands out as bread, until disposition
        // passes 0.56 or 80 gifts are spent. gifts ends as the number given; if the third gift
        // pushes past 0.56, it reads 3.
        for (gifts = 0; target.getSocialNetwork().getOrCreate(pid).getOverallDisposition() <= 0.56f
                && gifts < 80; gifts++) {
            target.onReceiveGift(player, new class_1799(class_1802.field_8229, 4));
        }
        // The relationship is fetched again after gifting. The following stages keep this
        // reference and change it directly.
        Relationship playerRelation = target.getSocialNetwork().getOrCreate(pid);
        float giftDispAfter = playerRelation.getOverallDisposition();
        selfReport(source, tally, "GIFT_BUILDS_TRUST", giftDispAfter > dispBefore,
            String.format("disposition %.2f -> %.2f after %d gifts", dispBefore, giftDispAfter, gifts));

        int bondBeats = 0;
        // Up to 8 direct onGift beats top up disposition past 0.56 when real gifts fell short.
        // Their count is printed, so a staged recruit shows in the report.
        while (playerRelation.getOverallDisposition() <= 0.56f && bondBeats < 8) {
            playerRelation.onGift(3.0f);
            bondBeats++;
        }
        float dispAfter = playerRelation.getOverallDisposition();
        // Eligibility is computed from the same disposition and the current grudge through
        // VillagerBrain.eligibleToFollow. RECRUIT_FOLLOW needs both eligibility and an actual
        // start of following.
        boolean eligible = VillagerBrain.eligibleToFollow(dispAfter, target.getPsychologySystem().getGrudge(pid));
        boolean following = target.debugStartFollowingForSelfTest(player);
        selfReport(source, tally, "RECRUIT_FOLLOW", eligible && following,
            "eligible=" + eligible + " following=" + following
                + String.format(" (disp %.2f; staged bond beats %d)", dispAfter, bondBeats));
        // Dismissal can only be exercised after a successful recruit. Otherwise it is recorded as
        // a fail with the reason, so the tally still grades it.
        if (following) {
            target.onSneakInteract(player);
            selfReport(source, tally, "DISMISS_FOLLOW", !target.isFollowing(), "toggled off");
        } else {
            selfReport(source, tally, "DISMISS_FOLLOW", false,
                "could not exercise dismissal because recruitment did not start following");
        }

        float gBefore = target.getPsychologySystem().getGrudge(pid);
        // A real 3.0-damage hit from a player-sourced damage source built from sw. The grudge must
        // rise, and the next check also requires the first-hit grudge to stay at or below 0.31.
        v.method_5643(sw.method_48963().method_48802(player), 3.0f);
        float gAfter = target.getPsychologySystem().getGrudge(pid);
        selfReport(source, tally, "HIT_MAKES_GRUDGE", gAfter > gBefore,
            String.format("grudge %.2f -> %.2f", gBefore, gAfter));
        selfReport(source, tally, "TUTORIAL_GRACE_CAP", gAfter <= 0.31f,
            String.format("first-hit grudge held at %.2f", gAfter));

        // While the danger is immediate, an apology must not lower the grudge.
        float dangerGPre = gAfter;
        // This apology comes while the danger from the hit is still live. The 0.001 tolerance lets
        // float noise pass, while any real drop fails.
        target.onPlayerApology(player);
        float dangerGPost = target.getPsychologySystem().getGrudge(pid);
        selfReport(source, tally, "APOLOGY_YIELDS_TO_DANGER", dangerGPost >= dangerGPre - 0.001f,
            String.format("immediate danger kept grudge %.2f -> %.2f", dangerGPre, dangerGPost));
        // After the danger is cleared, the expected outcome is predicted with
        // VillagerBrain.apologyAccepted from the villager's agreeableness and current grudge, so
        // either forgiving or refusing can pass.
        target.debugResolveDangerForInteractionSelfTest();
        float agree = target.getPersonality().getAgreeableness();
        boolean willForgive = VillagerBrain.apologyAccepted(agree, dangerGPost);
        float gPre = dangerGPost;
        target.onPlayerApology(player);
        float gPost = target.getPsychologySystem().getGrudge(pid);
        // For example, a predicted forgiveness with 0.30 -> 0.12 passes, and a predicted refusal
        // with 0.30 -> 0.30 passes. A predicted forgiveness that leaves the grudge at 0.30 fails.
        boolean apologyOk = willForgive ? gPost < gPre : gPost >= gPre - 0.001f;
        selfReport(source, tally, "APOLOGY_RESOLVES", apologyOk,
            (willForgive ? "forgave" : "refused")
                + String.format(" (agree %.2f, grudge %.2f -> %.2f)", agree, gPre, gPost));

        // The second villager must be within 24 blocks of the player and differ from the target.
        // Without one, both grief stages are skipped rather than failed.
        VillagerBrain other = secondNearestBrain(player, target, 24.0);
        if (other != null && other.getVillager() != null) {
            class_1646 dv = other.getVillager();
            Relationship rel = target.getSocialNetwork().getOrCreate(dv.method_5667());
            int guard = 0;
            // guard++ < 40 caps the staging at 40 onGift calls, even if 0.65 is never reached.
            while (rel.getOverallDisposition() < 0.65f && guard++ < 40) {
                rel.onGift(3.0f);
            }
            // The death is reported while the other villager stays alive. NAMED_GRIEF passes when
            // the strongest named dead is a real name, not null, blank or the fallback "someone".
            target.onNearbyVillagerDeath(dv);
            String grieved = target.debugStrongestNamedDead();
            boolean named = grieved != null && !grieved.isBlank() && !grieved.equals("someone");
            selfReport(source, tally, "NAMED_GRIEF", named,
                named ? "grieves \"" + grieved + "\" by name (outlives the corpse)"
                    : "no named grief surfaced (grieved=" + grieved + ")");
        } else {
            source.method_9226(() -> class_2561.method_43470(
                "§7(NAMED_GRIEF skipped: no second villager nearby)"), false);
        }

        if (other != null && other.getVillager() != null) {
            // The same second villager is reused, now as the griever to console. Both directions
            // of the friendship are raised to 0.65, for at most 60 rounds.
            class_1646 gv = other.getVillager();
            Relationship relA = target.getSocialNetwork().getOrCreate(gv.method_5667());
            Relationship relB = other.getSocialNetwork().getOrCreate(v.method_5667());
            int guard2 = 0;
            while ((relA.getOverallDisposition() < 0.65f || relB.getOverallDisposition() < 0.65f)
                    && guard2++ < 60) {
                relA.onGift(3.0f);
                relB.onGift(3.0f);
            }
            // Grief plus 0.5 added stress gives the console beats something measurable to reduce.
            other.getPsychologySystem().beginGrief(0.85f);
            other.getPsychologySystem().addStress(0.5f);
            // Moves the griever one block along x from the target at the same height, keeping its
            // own rotation. The target's perception is then refreshed so debugFindGriever sees it
            // close by.
            gv.method_5808(v.method_23317() + 1.0, v.method_23318(), v.method_23321(),
                gv.method_36454(), gv.method_36455());
            target.debugRefreshPerception();
            UUID picked = target.debugFindGriever();
            boolean targets = picked != null && picked.equals(gv.method_5667());
            selfReport(source, tally, "CONSOLE_TARGETS_GRIEVER", targets,
                targets ? "consoler chooses the grieving neighbour to comfort"
                    : "consoler did not target the griever (picked=" + picked + ")");
            float moraleBefore = other.getPsychologySystem().getMorale();
            float stressBefore = other.getPsychologySystem().getStress();
            for (int i = 0; i < 3; i++) target.debugConsoleBeat(gv.method_5667());
            float moraleAfter = other.getPsychologySystem().getMorale();
            float stressAfter = other.getPsychologySystem().getStress();
            // Either measure is enough: morale rising or stress falling passes.
            boolean eased = moraleAfter > moraleBefore || stressAfter < stressBefore;
            selfReport(source, tally, "CONSOLE_EASES_GRIEF", eased,
                String.format("griever morale %.2f->%.2f, stress %.2f->%.2f (presence eases, never erases)",
                    moraleBefore, moraleAfter, stressBefore, stressAfter));
        }

        // Uses whatever named dead the target holds now, normally the one left by NAMED_GRIEF.
        // With none, both leak checks are skipped.
        String deadName = target.debugStrongestNamedDead();
        if (deadName != null && !deadName.isBlank()) {
            // Sadness is raised to 0.85 before the private leak is forced. The forced line must
            // then contain the dead villager's name.
            target.getEmotionState().trigger(Emotion.SADNESS, 0.85f);
            String leakLine = target.debugForcePrivateLeak();
            boolean grounded = leakLine != null && leakLine.contains(deadName);
            selfReport(source, tally, "PRIVATE_LEAK_GROUNDED", grounded,
                grounded ? "alone, the mask drops: \"" + leakLine + "\" (names the real lost " + deadName + ")"
                    : "leak line not grounded in the real loss (line=" + leakLine
                        + ", expected to name " + deadName + ")");
            // The nameplate must equal one fixed class_124 constant. On failure, the detail prints
            // the colour actually shown, through method_537.
            boolean floods = target.debugNameplateColor() == class_124.field_1080;
            selfReport(source, tally, "PRIVATE_LEAK_FLOODS", floods,
                floods ? "the true grief colour floods the nameplate past the mask"
                    : "nameplate did not show the true grief colour (was "
                        + target.debugNameplateColor().method_537() + ")");
        } else {
            source.method_9226(() -> class_2561.method_43470(
                "§7(PRIVATE_LEAK skipped: no named dead on the target)"), false);
        }

        // Forces deliberation between FARM and MINE. The state text must start with "weigh:", and
        // debugIsWeighing must agree.
        String weighState = target.debugForceWeigh(Goal.Type.FARM, Goal.Type.MINE);
        boolean weighing = weighState != null && weighState.startsWith("weigh:") && target.debugIsWeighing();
        selfReport(source, tally, "WEIGH_ARMS", weighing,
            weighing ? "pauses to deliberate: \"" + weighState + "\""
                : "did not enter the deliberation pause (state=" + weighState + ")");
        String committed = target.debugEndWeigh();
        // Ending the deliberation must return "farm", the first of the two goals given, and must
        // leave the weighing flag off; any other string fails.
        boolean commits = "farm".equals(committed) && !target.debugIsWeighing();
        selfReport(source, tally, "WEIGH_COMMITS", commits,
            commits ? "deliberation resolves and commits to its real choice (farm)"
                : "did not commit cleanly after deliberating (state=" + committed
                    + ", weighing=" + target.debugIsWeighing() + ")");

        // Combat is exited before each killer check, so an engagement from one check cannot carry
        // into the next.
        target.getCombatSystem().exitCombat();
        VillageManager vm = VillageManager.getInstance();
        // With the player's killer mark removed, KILLER_GATE_HOLDS passes only when the villager
        // does not confront.
        vm.debugUnmarkKiller(pid);
        boolean confrontsUnmarked = target.debugConfrontsKnownKiller(player);
        selfReport(source, tally, "KILLER_GATE_HOLDS", !confrontsUnmarked,
            confrontsUnmarked ? "confronted a NON-killer (should never)" : "leaves an unmarked player be");
        target.getCombatSystem().exitCombat();
        // debugMakeBold runs before the confront checks, and the combat motivation is printed
        // alongside the KILLER_CONFRONTED result.
        target.getPsychologySystem().debugMakeBold();
        long killerNow = player.method_37908().method_8510();
        // Both marks use the same timestamp, the world's method_8510 value. The first mark must
        // yield KillerThreat.WANTED, and the second mark below must yield MURDEROUS.
        vm.markKiller(pid, killerNow);
        boolean firstIsWarning = vm.killerThreat(pid, killerNow) == VillageManager.KillerThreat.WANTED;
        selfReport(source, tally, "KILLER_FIRST_WARNING", firstIsWarning,
            firstIsWarning ? "one killing earns non-lethal expulsion" : "first killing escalated incorrectly");
        float motiv = target.getPsychologySystem().getCombatMotivation();
        boolean confrontsKiller = target.debugConfrontsKnownKiller(player);
        selfReport(source, tally, "KILLER_CONFRONTED", confrontsKiller,
            String.format("wanted killer + nerve %.2f -> %s", motiv,
                confrontsKiller ? "driven out on sight" : "did NOT confront"));
        target.getCombatSystem().exitCombat();
        vm.markKiller(pid, killerNow);
        boolean repeatIsLethal = vm.killerThreat(pid, killerNow) == VillageManager.KillerThreat.MURDEROUS;
        selfReport(source, tally, "KILLER_REPEAT_ESCALATES", repeatIsLethal,
            repeatIsLethal ? "repeated killing earns lethal defence" : "repeat killing did not escalate");

        // Clean up what the test changed.
        target.getCombatSystem().exitCombat();
        // Undoes the killer mark, the grudge and any following, so repeated self-test runs start
        // from the same relationship with the player.
        vm.debugUnmarkKiller(pid);
        target.getPsychologySystem().debugSetGrudge(pid, 0.0f);
        if (target.isFollowing()) target.onSneakInteract(player);
        target.toNbt();

        // The summary is logged and shown; the command result is 1 only when fail is 0.
        int pass = tally[0];
        int fail = tally[1];
        SapienceMod.LOGGER.info("[SELFTEST] SUMMARY pass={} fail={}", pass, fail);
        source.method_9226(() -> class_2561.method_43470((fail == 0 ? "§a§l" : "§c§l")
            + "[Self-test] " + pass + " passed, " + fail + " failed"), false);
        return fail == 0 ? 1 : 0;
    }

    /**
     * Spawns up to six staged villagers around the player on a freshly built scene, each with a
     * role, a role skill level and a matching presentation, and forces several config switches on.
     * The return value is the number actually spawned.
     */
    private static int setupTestbed(class_2168 source) {
        if (!(source.method_9228() instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43470("Run this as a player."));
            return 0;
        }
        // A non-server world ends the command with 0 and no message.
        if (!(player.method_37908() instanceof class_3218 sw)) return 0;
        SapienceConfig cfg = SapienceConfig.get();
        // The "sapience.vh.helditem" system property turns the testbed into an
        // equipment fixture: speech and names off, tools in hand.
        boolean equipmentHarness = Boolean.getBoolean("sapience.vh.helditem");
        // These writes go to the object SapienceConfig.get() returns, so they reach all code that
        // reads it, not only the spawned villagers.
        cfg.enableSpeech = true;
        cfg.alwaysShowNames = true;
        cfg.enableCombatVsPlayers = true;
        cfg.enableVillagerArmor = true;
        cfg.enableHeldItems = true;
        if (equipmentHarness) {
            cfg.enableSpeech = false;
            cfg.alwaysShowNames = false;
        }
        class_2338 center = player.method_24515();
        sw.method_29199(1000L);
        // The scene is built before spawning, so the villagers land on the new pad rather than on
        // the old terrain.
        stageScene(sw, center);
        class_243 p = player.method_19538();
        // Six offsets, each 2.5 blocks along x, z or both, paired with six roles and six skill
        // levels. Warrior and trader get 0.9, and builder gets 0.15.
        double[][] ring = {{2.5, 0.0}, {-2.5, 0.0}, {0.0, 2.5}, {0.0, -2.5}, {2.5, 2.5}, {-2.5, -2.5}};
        VillageManager.VillageRole[] fixtureRoles = {VillageManager.VillageRole.WARRIOR,
            VillageManager.VillageRole.MINER, VillageManager.VillageRole.WOODCUTTER,
            VillageManager.VillageRole.FARMER, VillageManager.VillageRole.BUILDER,
            VillageManager.VillageRole.TRADER};
        float[] fixtureSkillLevels = {0.9f, 0.75f, 0.55f, 0.3f, 0.15f, 0.9f};
        int spawned = 0;
        for (double[] off : ring) {
            class_1646 v = new class_1646(class_1299.field_6077, sw);
            v.method_5808(p.field_1352 + off[0], p.field_1351, p.field_1350 + off[1], 0.0f, 0.0f);
            // When method_8649 returns false the villager gets no brain, role or equipment, and
            // spawned does not advance.
            if (!sw.method_8649(v)) continue;
            VillagerBrain stagedBrain = SmartVillagerManager.getInstance().getOrCreateBrain(v);
            // Indexed by spawned, not by ring position: a failed spawn skips its offset but not a
            // role, so roles fill in order. With six offsets the index never passes 5.
            VillageManager.VillageRole stagedRole = fixtureRoles[spawned];
            VillageManager.getInstance().assignRole(v.method_5667(), stagedRole);
            stageRoleSkill(stagedBrain, stagedRole, fixtureSkillLevels[spawned]);
            // The cast assumes every class_1646 implements RolePresentationCarrier. The level is
            // read from the skill system that stageRoleSkill just set, so that call must come
            // first.
            RolePresentationCarrier presentation = (RolePresentationCarrier) v;
            presentation.sapience$setRolePresentationCode(RolePresentationPolicy.codeFor(stagedRole));
            presentation.sapience$setRolePresentationLevel(RolePresentationPolicy.levelForRole(stagedRole,
                stagedBrain.getSkillSystem()));
            // In the equipment harness the first four spawned get method_5977(true), the label
            // sapience_equipment_N and one item in hand; index 0 also gets a four-slot kit.
            if (equipmentHarness && spawned < 4) {
                v.method_5977(true);
                v.method_5780("sapience_equipment_" + spawned);
                class_1792 item = switch (spawned) {
                    case 0 -> class_1802.field_8371;
                    case 1 -> class_1802.field_8403;
                    case 2 -> class_1802.field_8475;
                    default -> class_1802.field_8609;
                };
                v.method_5673(class_1304.field_6173, new class_1799(item));
                if (spawned == 0) {
                    v.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8743));
                    v.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
                    v.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8396));
                    v.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8660));
                }
            } else if (spawned == 0) {
                // Without the harness, index 0 gets the same four-slot kit and index 1 is put to
                // sleep on the ground; the rest keep only their role and skill.
                v.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8743));
                v.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
                v.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8396));
                v.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8660));
            } else if (spawned == 1) {
                stagedBrain.debugForceGroundSleep();
            }
            spawned++;
        }
        // The player receives the items the ready message names: a sword and 64 bread.
        player.method_7270(new class_1799(class_1802.field_8371));
        player.method_7270(new class_1799(class_1802.field_8229, 64));
        int fc = spawned;
        source.method_9226(() -> class_2561.method_43470("§a§lTestbed ready! §r§7Spawned "
            + fc + " villagers, gave you a sword + bread, and forced speech/names/player-combat ON."), false);
        source.method_9226(() -> class_2561.method_43470("§eTry: §f/villager §7(read a mind) · §fsneak+right-click bread §7(gift) · §f/sapience grudge player §7(they come for you) · §f/sapience bond §7+ hit one §7(friends defend)"), false);
        source.method_9226(() -> class_2561.method_43470("§8Full command list + the golden rules: §7/sapience help"), false);
        // The result counts the villagers actually spawned, which can be fewer than six.
        return spawned;
    }

    /**
     * Screenshot scene: the same stage as the testbed, plus a registered grave, six villagers with
     * triggered moods and one grieving mourner by the grave. Only speech and names are forced on,
     * and the result counts the villagers spawned.
     */
    private static int setupShowcase(class_2168 source) {
        if (!(source.method_9228() instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43470("Run this as a player."));
            return 0;
        }
        if (!(player.method_37908() instanceof class_3218 sw)) return 0;
        SapienceConfig cfg = SapienceConfig.get();
        cfg.enableSpeech = true;
        cfg.alwaysShowNames = true;
        class_2338 center = player.method_24515();
        sw.method_29199(1000L);
        sw.method_27910(0, 120000, false, false);
        stageScene(sw, center);
        // A grave with a flower beside it, registered as a burial site.
        class_2338 grave = new class_2338(center.method_10263() - 4, center.method_10264(), center.method_10260() - 3);
        sw.method_8501(grave, class_2246.field_10252.method_9564());
        // The flower goes into the method_10078 neighbour only when that cell is empty, so an
        // existing block there stays.
        if (sw.method_8320(grave.method_10078()).method_26215()) {
            sw.method_8501(grave.method_10078(), class_2246.field_10449.method_9564());
        }
        // addBurialSite records the grave with VillageManager; placing the block alone does not
        // register it.
        VillageManager.getInstance().addBurialSite(grave);
        class_243 p = player.method_19538();
        int spawned = 0;
        // Moods are fixed per position: four joyful at 0.6 to 1.0, one trusting at 0.85 and one
        // anticipating at 0.7. A null return means the spawn failed, and it is not counted.
        if (spawnShowcaseVillager(sw, p.field_1352 + 0.0, p.field_1351, p.field_1350 - 3.0, Emotion.JOY, 0.9f, false) != null) spawned++;
        if (spawnShowcaseVillager(sw, p.field_1352 + 2.5, p.field_1351, p.field_1350 + 1.0, Emotion.JOY, 1.0f, false) != null) spawned++;
        if (spawnShowcaseVillager(sw, p.field_1352 - 2.5, p.field_1351, p.field_1350 + 1.0, Emotion.JOY, 0.9f, false) != null) spawned++;
        if (spawnShowcaseVillager(sw, p.field_1352 + 1.0, p.field_1351, p.field_1350 + 3.0, Emotion.TRUST, 0.85f, false) != null) spawned++;
        if (spawnShowcaseVillager(sw, p.field_1352 - 1.0, p.field_1351, p.field_1350 + 3.0, Emotion.ANTICIPATION, 0.7f, false) != null) spawned++;
        if (spawnShowcaseVillager(sw, p.field_1352 + 3.5, p.field_1351, p.field_1350 - 1.0, Emotion.JOY, 0.6f, false) != null) spawned++;
        // The mourner stands at the grave's block centre in x and one and a half blocks along +z
        // from its corner, with no mood and with the grieving flag set.
        if (spawnShowcaseVillager(sw, grave.method_10263() + 0.5, p.field_1351, grave.method_10260() + 1.5,
                null, 0.0f, true) != null) spawned++;
        int fc = spawned;
        source.method_9226(() -> class_2561.method_43470("§a§lShowcase staged! §r§7" + fc
            + " villagers with clear moods, plus a grave with a mourner."), false);
        source.method_9226(() -> class_2561.method_43470("§ePhoto tips: §fF1 §7hides the HUD · §fF2 §7screenshots · walk right up to a face for an icon."), false);
        source.method_9226(() -> class_2561.method_43470("§7The joyful ones wear it openly. The mourner by the grave hides it while you're close. §fStep back §7to catch the blue (that's a real feature)."), false);
        source.method_9226(() -> class_2561.method_43470("§8Moods fade over a minute or two. Re-run §7/sapience showcase §8to refresh them."), false);
        return spawned;
    }

    /** Spawns one showcase villager with an optional mood; null if the spawn failed. */
    private static class_1646 spawnShowcaseVillager(class_3218 sw, double x, double y, double z,
                                                    Emotion mood, float intensity, boolean grieving) {
        // null is the only failure signal. The brain is created right after the spawn, so the mood
        // can be triggered at once.
        class_1646 v = new class_1646(class_1299.field_6077, sw);
        v.method_5808(x, y, z, 180.0f, 0.0f);
        if (!sw.method_8649(v)) return null;
        VillagerBrain brain = SmartVillagerManager.getInstance().getOrCreateBrain(v);
        if (mood != null) brain.getEmotionState().trigger(mood, intensity);
        // The grieving flag adds sadness at 1.0 and grief at 0.8 on top of any mood passed in.
        if (grieving) {
            brain.getEmotionState().trigger(Emotion.SADNESS, 1.0f);
            brain.getPsychologySystem().beginGrief(0.8f);
        }
        return v;
    }

    /** Builds the stage around c: grass pad, wheat field with water, trees,
     *  a stone block, a stocked chest, a small fence pen and two beds. */
    private static void stageScene(class_3218 sw, class_2338 c) {
        // yF is the layer below c, the block the player stands on, and every feature below is
        // measured from it.
        int yF = c.method_10264() - 1;
        BiConsumer<class_2338, class_2680> set = (pos, state) -> sw.method_8501(pos, state);
        // A 21×21 pad centred on c. Each floor cell is set and the four cells above it are
        // overwritten, so nothing from the old terrain stays in that space.
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 10; dz++) {
                class_2338 floor = new class_2338(c.method_10263() + dx, yF, c.method_10260() + dz);
                set.accept(floor, class_2246.field_10219.method_9564());
                for (int dy = 1; dy <= 4; dy++) {
                    set.accept(floor.method_10086(dy), class_2246.field_10124.method_9564());
                }
            }
        }
        // The field is a 7×7 square centred 6 blocks along +x. Its centre gets the water, and the
        // other 48 cells get soil with a crop above it set to 7.
        int fx = c.method_10263() + 6;
        int fz = c.method_10260();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                class_2338 soil = new class_2338(fx + dx, yF, fz + dz);
                if (dx == 0 && dz == 0) {
                    set.accept(soil, class_2246.field_10382.method_9564());
                } else {
                    set.accept(soil, class_2246.field_10362.method_9564());
                    set.accept(soil.method_10084(),
                        class_2246.field_10293.method_9564().method_11657(class_2302.field_10835, 7));
                }
            }
        }
        // Three 4-block trunks in a cluster starting 7 blocks along -x and 4 along +z from c.
        int tx = c.method_10263() - 7;
        int tz = c.method_10260() + 4;
        int[][] trees = {{0, 0}, {3, 1}, {1, 4}};
        for (int[] t : trees) {
            class_2338 trunk = new class_2338(tx + t[0], yF + 1, tz + t[1]);
            for (int h = 0; h < 4; h++) {
                set.accept(trunk.method_10086(h), class_2246.field_10431.method_9564());
            }
            for (int lx = -2; lx <= 2; lx++) {
                for (int lz = -2; lz <= 2; lz++) {
                    for (int ly = 3; ly <= 5; ly++) {
                        // Leaves form a diamond: |lx|+|lz|+|ly-4| ≤ 3 gives 13 cells at ly 3 and 5
                        // and 21 at ly 4, 47 per tree. Only empty cells are filled, so trunk
                        // blocks and earlier leaves are kept.
                        if (Math.abs(lx) + Math.abs(lz) + Math.abs(ly - 4) > 3) continue;
                        class_2338 lf = trunk.method_10069(lx, ly, lz);
                        if (sw.method_8320(lf).method_26215()) {
                            set.accept(lf, class_2246.field_10503.method_9564());
                        }
                    }
                }
            }
        }
        // A solid 5×5×3 stone block of 75 cells, centred 8 blocks along +z and starting at the
        // floor layer itself.
        int sx = c.method_10263();
        int sz = c.method_10260() + 8;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 0; dy <= 2; dy++) {
                    set.accept(new class_2338(sx + dx, yF + dy, sz + dz), class_2246.field_10340.method_9564());
                }
            }
        }
        class_2338 chestPos = new class_2338(c.method_10263() - 5, yF + 1, c.method_10260() - 6);
        set.accept(chestPos, class_2246.field_10034.method_9564());
        // The chest is stocked only when the placed block yields a class_2595 block entity; slot
        // 13 gets a stack of 64.
        if (sw.method_8321(chestPos) instanceof class_2595 chest) {
            chest.method_5447(13, new class_1799(class_1802.field_20412, 64));
        }
        // Fence pen: five posts along x at z-8, and three along z at x-10 around that same row.
        for (int dx = -2; dx <= 2; dx++) {
            set.accept(new class_2338(c.method_10263() - 8 + dx, yF + 1, c.method_10260() - 8),
                class_2246.field_10445.method_9564());
        }
        for (int dz = -1; dz <= 1; dz++) {
            set.accept(new class_2338(c.method_10263() - 10, yF + 1, c.method_10260() - 8 + dz),
                class_2246.field_10445.method_9564());
        }
        // Two beds, two blocks apart in z, each with its head one block along field_11034 from the
        // foot.
        placeBed(sw, new class_2338(c.method_10263() - 9, yF + 1, c.method_10260() - 7), class_2350.field_11034);
        placeBed(sw, new class_2338(c.method_10263() - 9, yF + 1, c.method_10260() - 9), class_2350.field_11034);
    }

    /** Places both halves of a bed: the foot at 'foot', the head one block toward 'facing'. */
    private static void placeBed(class_3218 sw, class_2338 foot, class_2350 facing) {
        // The facing is set once on the base state so both halves share it. The foot half gets
        // field_12557 and the head half one block toward facing gets field_12560.
        class_2680 base = class_2246.field_10069.method_9564().method_11657(class_2383.field_11177, facing);
        sw.method_8501(foot, base.method_11657(class_2244.field_9967, class_2742.field_12557));
        sw.method_8501(foot.method_10093(facing), base.method_11657(class_2244.field_9967, class_2742.field_12560));
    }

    private static int stageUtilityMiner(class_2168 source) {
        // Prefer the executing villager; otherwise require exactly one tagged
        // utility worker nearby.
        class_1297 executor = source.method_9228();
        net.minecraft.class_1646 worker;
        // The executing entity is used when it is a living villager tagged utilityworker, which
        // covers running the command as that villager.
        if (executor instanceof net.minecraft.class_1646 direct
            && direct.method_5805()
            && direct.method_5752().contains("utilityworker")) {
            worker = direct;
        } else if ((Object) source.method_9225() instanceof class_3218 world) {
            // Otherwise it searches a box reaching 32 blocks around the source position for living
            // tagged villagers. Zero matches or several matches abort with UTILITYMINER=0.
            java.util.List<net.minecraft.class_1646> workers =
                world.method_8390(net.minecraft.class_1646.class,
                new net.minecraft.class_238(source.method_9222(), source.method_9222())
                    .method_1014(32.0), villager -> villager.method_5805()
                        && villager.method_5752().contains("utilityworker"));
            if (workers.size() != 1) {
                source.method_9213(class_2561.method_43470("UTILITYMINER=0 "
                    + "(expected exactly one tagged utility worker nearby)"));
                return 0;
            }
            worker = workers.get(0);
        } else {
            return 0;
        }
        // Only the role changes. The receipt UTILITYMINER=1 and the result 1 confirm the
        // assignment.
        VillageManager.getInstance().assignRole(worker.method_5667(),
            VillageManager.VillageRole.MINER);
        source.method_9226(() -> class_2561.method_43470("UTILITYMINER=1"), false);
        return 1;
    }

    private static int printHelp(class_2168 source) {
        source.method_9226(() -> class_2561.method_43470("§6§l=== Sapience: Living Villagers ==="), false);
        source.method_9226(() -> class_2561.method_43470("§eRight-click a villager §8· §7greet them. No shops here, these have minds, not trades."), false);
        source.method_9226(() -> class_2561.method_43470("§eSneak + give an item §8· §7a gift. Keep it up and they warm to you, then call you a friend."), false);
        // The sneak line depends on enableFollowing, so the help text offers walking together only
        // when that feature is on.
        String sneakLine = com.allerel.sapience.config.SapienceConfig.get().enableFollowing
            ? "§eSneak + empty hand §8· §7apologise to one you've wronged, or ask a TRUSTED one to walk with you (they decide, and leave on their own terms; sneak again to part)."
            : "§eSneak + empty hand §8· §7apologise to a villager you've wronged (make peace after you've hurt one).";
        source.method_9226(() -> class_2561.method_43470(sneakLine), false);
        source.method_9226(() -> class_2561.method_43470("§e/villager §8· §7read the nearest villager's whole mind: personality, mood, family, what they're thinking."), false);
        source.method_9226(() -> class_2561.method_43470("§bName-colour = mood §7(only when a feeling runs strong; §fwhite §7= calm): §acontent §ccross §7sad §eafraid §2sour §bsurprised §6eager"), false);
        source.method_9226(() -> class_2561.method_43470("§b★ Hit with a SWORD §7to land a real blow (a fist barely registers). Only about half are brave enough to fight back, so watch several."), false);
        source.method_9226(() -> class_2561.method_43470("§7More: §f/sapience legend §8· §f/sapience stats §8· §f/sapience history"), false);
        return 1;
    }

    /** Practises the role's skill up to the target level; leaders and citizens get none. */
    private static void stageRoleSkill(VillagerBrain b, VillageManager.VillageRole role, float s) {
        // Maps each production role to its skill. Any other role returns before any practice, so
        // its skills stay untouched.
        SkillType t;
        switch (role) {
            case FARMER -> t = SkillType.FARMING;
            case MINER -> t = SkillType.MINING;
            case BUILDER -> t = SkillType.BUILDING;
            case WOODCUTTER -> t = SkillType.WOODCUTTING;
            case TRADER -> t = SkillType.TRADING;
            case WARRIOR -> t = SkillType.COMBAT;
            default -> { return; }
        }
        // Practice may cross mastery; clear that one-shot event because this
        // fixture configures the staged profile before gameplay starts.
        int bounded = 0;
        // Practice repeats until the level reaches s, capped at 10,000 calls so a skill that stops
        // rising cannot hang the command. bounded++ is evaluated after the level test, so the cap
        // counts only calls actually made.
        while (b.getSkillSystem().getLevel(t) < s && bounded++ < 10_000) {
            b.getSkillSystem().practice(t);
        }
        b.getSkillSystem().consumeJustMastered();
    }

    private static int printLegend(class_2168 source) {
        source.method_9226(() -> class_2561.method_43470("§6§l=== Sapience legend ==="), false);
        source.method_9226(() -> class_2561.method_43470("§fWhite name §8· §7calm; coloured name §8· §7a strong mood, not a permanent trait"), false);
        source.method_9226(() -> class_2561.method_43470("§fSpeech bubble §8· §7what was said or felt now; it does not reveal hidden facts"), false);
        source.method_9226(() -> class_2561.method_43470("§fDoing §8· §7the grounded action; Weighing §8· §7the last real choices considered"), false);
        source.method_9226(() -> class_2561.method_43470("§fStanding §8· §7the village's earned view of you; each villager can still remember you differently"), false);
        return 1;
    }

    private static int printDevHelp(class_2168 source) {
        source.method_9226(() -> class_2561.method_43470("§6§l=== Sapience developer tools ==="), false);
        source.method_9226(() -> class_2561.method_43470("§e/sapience testbed §8· §7disposable functional fixture"), false);
        source.method_9226(() -> class_2561.method_43470("§e/sapience showcase §8· §7staged screenshot fixture; never emergent proof"), false);
        source.method_9226(() -> class_2561.method_43470("§e/sapience watch|debug|report §8· §7read-only diagnosis"), false);
        source.method_9226(() -> class_2561.method_43470("§e/sapience mine|chop|build|farm §8· §7force one production path for testing"), false);
        source.method_9226(() -> class_2561.method_43470("§e/sapience grudge|bond|conversationtest §8· §7force bounded social fixtures"), false);
        return 1;
    }

    /**
     * Every living brain within 32 blocks of the source (1024 squared) is forced to mine for 1200,
     * which the reply presents as about 60 seconds. The result is the count.
     */
    private static int forceMineNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 1024) continue;
            b.debugForceMine(1200);
            count++;
        }
        int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to mine for ~60s."), false);
        return count;
    }

    /**
     * Same selection and duration as forceMineNear; only the forced activity differs.
     */
    private static int forceChopNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 1024) continue;
            b.debugForceChop(1200);
            count++;
        }
        int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to chop wood for ~60s."), false);
        return count;
    }

    /**
     * Pins the single nearest living villager within 32 blocks to chop at the given block. Equal
     * distances go to the smaller UUID, so the choice does not depend on iteration order.
     */
    private static int forceChopTargetNear(class_2168 source, net.minecraft.class_2338 target) {
        net.minecraft.class_243 p = source.method_9222();
        VillagerBrain best = null;
        double bestSq = 32.0 * 32.0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            double d = v.method_5707(p);
            // The second clause can apply only after a candidate exists, since it needs a distance
            // equal to the current bestSq.
            if (d < bestSq
                || (d == bestSq && best != null
                    && v.method_5667().compareTo(best.getVillager().method_5667()) < 0)) {
                bestSq = d;
                best = b;
            }
        }
        if (best == null) {
            source.method_9213(class_2561.method_43470("No living villager within 32 blocks."));
            return 0;
        }
        best.debugForceChopAt(target, 1200);
        source.method_9226(() -> class_2561.method_43470(
            "§aPinned nearest woodcutter to test target " + target.method_23854()), false);
        return 1;
    }

    /**
     * For each living villager within 32 blocks, finds the nearest living class_1588 inside its
     * bounding box grown by 16. It then equips the villager for duty and enters combat with that
     * foe. Villagers with no such foe are left alone and not counted.
     */
    private static int forceShieldTest(class_2168 source) {
        net.minecraft.class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 1024) continue;
            net.minecraft.class_1588 foe = null;
            double best = Double.MAX_VALUE;
            for (net.minecraft.class_1588 h : v.method_37908().method_8390(
                    net.minecraft.class_1588.class, v.method_5829().method_1014(16),
                    e -> e.method_5805())) {
                double d = v.method_5858(h);
                if (d < best) { best = d; foe = h; }
            }
            if (foe == null) continue;
            b.getMilitarySystem().equipForDuty();
            b.getCombatSystem().enterCombat(foe);
            count++;
        }
        int fc = count;
        // The count is also logged as a SHIELDTEST diagnostics event.
        com.allerel.sapience.villager.diagnostics.Diagnostics.get().event("SHIELDTEST", "armed+engaged=" + fc);
        source.method_9226(() -> class_2561.method_43470(
            "§aArmed + engaged " + fc + " villager(s) for shield verification."), false);
        return count;
    }

    /**
     * Applies one damage hit to the single villager tagged combathold within 32 blocks, with its
     * current combat target as the attacker in the damage source.
     */
    private static int forceCombatHitTest(class_2168 source) {
        net.minecraft.class_243 p = source.method_9222();
        VillagerBrain selected = null;
        for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 villager = brain.getVillager();
            if (villager == null || !villager.method_5805()
                || villager.method_5707(p) > 1024.0
                || !villager.method_5752().contains("combathold")) continue;
            // A second match aborts at once, so the command never picks between two tagged
            // villagers.
            if (selected != null) {
                source.method_9213(class_2561.method_43470(
                    "Expected exactly one living combathold villager within 32 blocks."));
                return 0;
            }
            selected = brain;
        }
        if (selected == null) {
            source.method_9213(class_2561.method_43470(
                "No living combathold villager within 32 blocks."));
            return 0;
        }
        class_1646 villager = selected.getVillager();
        net.minecraft.class_1309 target = selected.getCombatSystem().getCurrentTarget();
        // The hit is applied only while the villager is in combat with a living class_1588. Any
        // other state is reported without touching the villager.
        if (!selected.getCombatSystem().isInCombat() || !(target instanceof net.minecraft.class_1588)
            || !target.method_5805()) {
            source.method_9213(class_2561.method_43470(
                "The combathold villager does not own a live hostile engagement."));
            return 0;
        }
        villager.field_6008 = 0;
        villager.field_6235 = 0;
        villager.field_6254 = 0;
        // method_5643 returning false is reported as a rejected probe, with result 0.
        if (!villager.method_5643(villager.method_48923().method_48812(target), 1.0f)) {
            source.method_9213(class_2561.method_43470("The committed-combat damage probe was rejected."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470(
            "§aApplied one live committed-combat hit."), false);
        return 1;
    }

    /**
     * Same selection and duration as forceMineNear; each villager is forced to build or repair.
     */
    private static int forceBuildNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 1024) continue;
            b.debugForceBuild(1200);
            count++;
        }
        int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to build/repair for ~60s."), false);
        return count;
    }

    /**
     * Parses the type name with Locale.ROOT, so "family_cottage" becomes FAMILY_COTTAGE whatever
     * the server locale. An unknown name reports an error before any villager is touched.
     */
    private static int forceBuildTypeNear(class_2168 source, String typeName) {
        com.allerel.sapience.villager.building.Blueprint.Type type;
        try {
            type = com.allerel.sapience.villager.building.Blueprint.Type.valueOf(typeName.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            source.method_9213(class_2561.method_43470("§cUnknown blueprint type: " + typeName));
            return 0;
        }
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 1024) continue;
            b.debugForceBuildType(type, 1200);
            count++;
        }
        int fc = count; String tn = type.name();
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to build " + tn + " for ~60s."), false);
        return count;
    }

    /**
     * Forces only the nearest villager within 32 blocks to build the given type at the source's
     * block position.
     */
    private static int forceBuildAtNear(class_2168 source, String typeName) {
        com.allerel.sapience.villager.building.Blueprint.Type type;
        try {
            type = com.allerel.sapience.villager.building.Blueprint.Type.valueOf(typeName.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            source.method_9213(class_2561.method_43470("§cUnknown blueprint type: " + typeName));
            return 0;
        }
        class_243 p = source.method_9222();
        VillagerBrain nearest = null;
        double nearestSq = 32.0 * 32.0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            double distanceSq = v.method_5707(p);
            // A candidate wins if it is closer, or equally close with a smaller UUID. A villager
            // exactly 32 blocks away still qualifies because of the ≤ test.
            if (distanceSq <= nearestSq && (nearest == null || distanceSq < nearestSq
                || v.method_5667().compareTo(nearest.getVillager().method_5667()) < 0)) {
                nearest = b;
                nearestSq = distanceSq;
            }
        }
        // method_49638 turns the source position into a block position. It is computed even when
        // no villager is found, so the reply always names it.
        net.minecraft.class_2338 origin = net.minecraft.class_2338.method_49638(p);
        if (nearest != null) nearest.debugForceBuildAt(type, origin, 1200);
        // The reply and the result show 0 when nobody was in range, rather than an error.
        int fc = nearest == null ? 0 : 1; String tn = type.name();
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to build "
            + tn + " at " + origin.method_23854() + " for ~60s."), false);
        return fc;
    }

    /**
     * Each living villager within 32 blocks gets 192 building blocks; the result is how many
     * received them.
     */
    private static int forceGiveBuildNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 1024) continue;
            b.debugGiveBuildingBlocks(192);
            count++;
        }
        int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aGave " + fc + " villager(s) a stock of building blocks."), false);
        return count;
    }

    /**
     * Same selection as above, with 16 wheat seeds each.
     */
    private static int forceGiveSeedsNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 1024) continue;
            b.debugGiveSeeds(16);
            count++;
        }
        int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aGave " + fc + " villager(s) wheat seeds."), false);
        return count;
    }

    /**
     * Same selection; REST is drained on each villager, and the result is the count.
     */
    private static int forceDrainRestNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 1024) continue;
            b.debugDrainRest();
            count++;
        }
        int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aDrained REST on " + fc + " villager(s)."), false);
        return count;
    }

    /**
     * Same selection; each villager is routed to real sleep for 1200, shown as about 60 seconds.
     */
    private static int forceSleepNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 1024) continue;
            b.debugForceSleep(1200);
            count++;
        }
        int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aForced real sleep routing on "
            + fc + " villager(s) for ~60s."), false);
        return count;
    }

    /**
     * Same selection; the reply states that HUNGER is drained and bread is given.
     */
    private static int forceDrainHungerNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 1024) continue;
            b.debugDrainHunger();
            count++;
        }
        int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aDrained HUNGER + gave bread on " + fc + " villager(s)."), false);
        return count;
    }

    /**
     * Places a blueprint house centred on the source position. A downward scan finds the ground, a
     * foundation is filled below, and each blueprint block is written through
     * placeDebugBlueprintState. register is true only for placerepair. The result is the number of
     * blocks written.
     */
    private static int placeHomeNear(class_2168 source,
                                     com.allerel.sapience.villager.building.Blueprint.Type type,
                                     boolean register) {
        // The (Object) cast allows the pattern test; a non-server world aborts with an error.
        if (!((Object) source.method_9225() instanceof net.minecraft.class_3218 world)) {
            source.method_9213(class_2561.method_43470("§cNo server world."));
            return 0;
        }
        class_243 p = source.method_9222();
        // Centres the footprint on the source: with sizeX 7 and x 10.4, ox is 10 - 3 = 7. Integer
        // division rounds half of an even size down.
        int ox = (int) Math.floor(p.field_1352) - type.sizeX / 2;
        int oz = (int) Math.floor(p.field_1350) - type.sizeZ / 2;
        com.allerel.sapience.villager.building.Blueprint.Bounds placementBounds =
            com.allerel.sapience.villager.building.Blueprint.getPlacementBounds(type);
        // >> 4 is floor division by 16, so negative coordinates map to the right chunk: -3 gives
        // chunk -1 and 20 gives chunk 1. Every chunk from one to the other is requested with
        // method_8497 before any block is read or written.
        for (int cx = (ox + placementBounds.minX()) >> 4;
             cx <= (ox + placementBounds.maxX()) >> 4; cx++) {
            for (int cz = (oz + placementBounds.minZ()) >> 4;
                 cz <= (oz + placementBounds.maxZ()) >> 4; cz++) {
                world.method_8497(cx, cz);
            }
        }

        int top = (int) Math.floor(p.field_1351) - 1;
        boolean foundSolid = false;
        net.minecraft.class_2338.class_2339 scan = new net.minecraft.class_2338.class_2339();
        // Scans down at the footprint centre from the higher of source y + 4 and 120. The first
        // non-empty block found sets top to the cell above it.
        for (int y = Math.max((int) p.field_1351 + 4, 120); y > world.method_31607(); y--) {
            scan.method_10103(ox + type.sizeX / 2, y, oz + type.sizeZ / 2);
            if (!world.method_8320(scan).method_26215()) {
                top = y + 1;
                foundSolid = true;
                break;
            }
        }
        // When the whole column is empty, a grass pad one block under the source covers the
        // footprint plus a one-block margin, from ox-1 to ox+sizeX, and the house sits on it.
        if (!foundSolid) {
            int pad = (int) Math.floor(p.field_1351) - 1;
            for (int gx = ox - 1; gx <= ox + type.sizeX; gx++)
                for (int gz = oz - 1; gz <= oz + type.sizeZ; gz++)
                    world.method_8501(new net.minecraft.class_2338(gx, pad, gz),
                        net.minecraft.class_2246.field_10219.method_9564());
            top = pad + 1;
        }

        net.minecraft.class_2338 origin = new net.minecraft.class_2338(ox, top, oz);
        // The palette is chosen at the final origin, and every block, the foundation included,
        // passes through BiomeAdapter.adapt.
        com.allerel.sapience.villager.building.BiomeAdapter.Palette palette =
            com.allerel.sapience.villager.building.BiomeAdapter.paletteFor(world, origin);
        com.allerel.sapience.villager.building.Blueprint bp =
            new com.allerel.sapience.villager.building.Blueprint(type, origin);
        net.minecraft.class_2680 foundation =
            com.allerel.sapience.villager.building.BiomeAdapter.adapt(palette,
                net.minecraft.class_2246.field_10161.method_9564());
        // Only columns that BuildingSystem marks as foundation are filled. Each fills downward
        // from its own top until it meets a block that passes method_26212, and stops at 6 below
        // the origin at most.
        for (int fx = placementBounds.minX(); fx <= placementBounds.maxX(); fx++)
            for (int fz = placementBounds.minZ(); fz <= placementBounds.maxZ(); fz++) {
                if (!com.allerel.sapience.villager.building.BuildingSystem.isFoundationColumn(type, fx, fz)) continue;
                // Fill empty or replaceable blocks below each foundation column
                // down to the first full block, at most 6 below the origin.
                int foundationTop = com.allerel.sapience.villager.building.BuildingSystem.foundationTopY(type, fx, fz);
                for (int fy = foundationTop; fy >= -6; fy--) {
                    net.minecraft.class_2338 fc = origin.method_10069(fx, fy, fz);
                    net.minecraft.class_2680 cur = world.method_8320(fc);
                    if (cur.method_26212(world, fc)) {
                        break;
                    }
                    // Cells that are neither empty nor replaceable but fail the full-block test
                    // are left in place, and filling goes on below them.
                    if (cur.method_26215() || cur.method_45474()) world.method_8501(fc, foundation);
                }
            }
        int placed = 0;
        // Each placement is adapted to the palette and counted by the blocks
        // placeDebugBlueprintState actually wrote. A bed or door counts 2 once, and its other half
        // counts 0.
        for (com.allerel.sapience.villager.building.Blueprint.BlockPlacement bpl : bp.getPlacements()) {
            net.minecraft.class_2680 desired =
                com.allerel.sapience.villager.building.BiomeAdapter.adapt(palette, bpl.state());
            placed += placeDebugBlueprintState(world, bpl.pos(), desired);
        }
        // Records the type and origin with VillageManager, passing true; the plain place commands
        // leave the structure unregistered.
        if (register)
            VillageManager.getInstance().registerStructure(type, origin, true);
        int fp = placed;
        source.method_9226(() -> class_2561.method_43470("§aPlaced a " + type + " (" + fp + " blocks) at " + origin.method_23854()
            + (register ? " [registered]" : "") + "."), false);
        // Logged under PLACECOTTAGE for every type, group houses included.
        com.allerel.sapience.villager.diagnostics.Diagnostics.get().event("PLACECOTTAGE",
            type + " blocks=" + fp + " at " + origin.method_23854());
        return placed;
    }

    /**
     * Writes one blueprint state. Two-part blocks are written as a pair from one half while the
     * other half returns 0, so the caller's total stays exact.
     */
    private static int placeDebugBlueprintState(net.minecraft.class_3218 world,
                                                net.minecraft.class_2338 pos,
                                                net.minecraft.class_2680 desired)
    {
        // Beds and doors are placed only from their foot/lower half, writing both
        // halves at once; the other half's own placement is skipped.
        int flags = 2;
        // Beds: only part field_12557 goes on, and the other half is written one block toward the
        // facing. It starts from a default state, so the blueprint state's other properties do not
        // carry over.
        if (desired.method_26204() instanceof net.minecraft.class_2244) {
            net.minecraft.class_2742 part =
                desired.method_11654(net.minecraft.class_2244.field_9967);
            if (part != net.minecraft.class_2742.field_12557) return 0;
            net.minecraft.class_2350 facing =
                desired.method_11654(net.minecraft.class_2741.field_12481);
            net.minecraft.class_2680 base =
                desired.method_26204().method_9564()
                    .method_11657(net.minecraft.class_2741.field_12481, facing);
            world.method_8652(pos, base.method_11657(
                net.minecraft.class_2244.field_9967,
                net.minecraft.class_2742.field_12557), flags);
            world.method_8652(pos.method_10093(facing),
                base.method_11657(net.minecraft.class_2244.field_9967,
                    net.minecraft.class_2742.field_12560), flags);
            return 2;
        }
        // Doors (class_2323): only half field_12607 goes on. The other half goes one block above,
        // with the same state and only the half property switched.
        if (desired.method_26204() instanceof net.minecraft.class_2323) {
            if (desired.method_11654(net.minecraft.class_2741.field_12533)
                    != net.minecraft.class_2756.field_12607) return 0;
            world.method_8652(pos, desired, flags);
            world.method_8652(pos.method_10084(),
                desired.method_11657(net.minecraft.class_2741.field_12533,
                    net.minecraft.class_2756.field_12609), flags);
            return 2;
        }
        // Any other block is written with method_8501, not with the flags used for the pairs, and
        // counts as 1.
        world.method_8501(pos, desired);
        return 1;
    }

    /**
     * Same selection as forceMineNear; the count is also logged as FORAGETEST.
     */
    private static int forceForageNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 1024) continue;
            b.debugForceForage(1200);
            count++;
        }
        int fc = count;
        com.allerel.sapience.villager.diagnostics.Diagnostics.get().event("FORAGETEST", "forced=" + fc);
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to forage for ~60s."), false);
        return count;
    }

    /**
     * Same selection as forceMineNear; the count is also logged as FARMTEST.
     */
    private static int forceFarmNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 1024) continue;
            b.debugForceFarm(1200);
            count++;
        }
        int fc = count;
        com.allerel.sapience.villager.diagnostics.Diagnostics.get().event("FARMTEST", "forced=" + fc);
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to farm for ~60s."), false);
        return count;
    }

    /**
     * Nearest villager within 32 blocks, with UUID breaking ties. The result is 1 only when
     * debugForceEngage returns true; otherwise the reply says 0 and no error is sent.
     */
    private static int forceEngageNear(class_2168 source) {
        class_243 p = source.method_9222();
        VillagerBrain nearest = null;
        double nearestSq = 32.0 * 32.0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            double distanceSq = v.method_5707(p);
            if (distanceSq <= nearestSq && (nearest == null || distanceSq < nearestSq
                || v.method_5667().compareTo(nearest.getVillager().method_5667()) < 0)) {
                nearest = b;
                nearestSq = distanceSq;
            }
        }
        int count = nearest != null && nearest.debugForceEngage() ? 1 : 0;
        int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to engage the nearest hostile."), false);
        return count;
    }

    private static int forceSocialFreeze(class_2168 source) {
        // The nearest villager is forced to socialize while every neighbour within
        // 16 blocks holds a grudge against it, so each approach is refused. It
        // should re-plan instead of wedging.
        class_243 p = source.method_9222();
        java.util.Collection<VillagerBrain> brains =
            SmartVillagerManager.getInstance().getAllBrains();
        // This search has no distance limit: the nearest living villager in the manager is chosen,
        // wherever it is.
        VillagerBrain a = null; class_1646 aV = null; double best = Double.MAX_VALUE;
        for (VillagerBrain b : brains) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            double dd = v.method_5707(p);
            if (dd < best) { best = dd; a = b; aV = v; }
        }
        if (a == null) {
            source.method_9226(() -> class_2561.method_43470("§cNo villager near the command position."), false);
            return 0;
        }
        // Every other living villager within 16 blocks (256 squared) of the target gets a 0.75
        // grudge against it.
        int refusers = 0;
        for (VillagerBrain ob : brains) {
            class_1646 ov = ob.getVillager();
            if (ov == null || ov == aV || !ov.method_5805()) continue;
            if (aV.method_5858(ov) <= 256.0) {
                ob.debugAddGrudge(aV.method_5667(), 0.75f);
                refusers++;
            }
        }
        // The socialize order comes after the grudges, so the first approach already meets
        // refusal. The result is the refuser count, which is 0 when the target has no neighbours,
        // yet it is still forced to socialize.
        a.debugForceSocialize(1200);
        int fr = refusers;
        source.method_9226(() -> class_2561.method_43470("§eForced 1 villager to socialize with "
            + fr + " neighbour(s) who all refuse it. It should drift off, not freeze."), false);
        return refusers;
    }

    private static int forceConversationTest(class_2168 source) {
        // Pairs the two nearby adults with the lowest UUIDs as friends, places
        // them facing each other and starts one joint conversation.
        class_243 p = source.method_9222();
        java.util.List<VillagerBrain> adults = new java.util.ArrayList<>();
        for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = brain.getVillager();
            // method_6109 excludes children, leaving living adults within 32 blocks of the source.
            if (v == null || !v.method_5805() || v.method_6109()
                || v.method_5707(p) > 1024.0) continue;
            adults.add(brain);
        }
        // UUID order makes the chosen pair repeatable across runs.
        adults.sort(java.util.Comparator.comparing(b -> b.getVillager().method_5667()));
        if (adults.size() < 2) {
            source.method_9213(class_2561.method_43470(
                "Conversation test needs two living adult villagers within 32 blocks."));
            return 0;
        }

        VillagerBrain a = adults.get(0), b = adults.get(1);
        class_1646 av = a.getVillager(), bv = b.getVillager();
        Relationship ab = a.getSocialNetwork().getOrCreate(bv.method_5667());
        Relationship ba = b.getSocialNetwork().getOrCreate(av.method_5667());

        // Build mutual friendly standing through ordinary interactions.
        for (int i = 0; i < 80; i++) {
            // 80 neutral interactions each way come before the targeted positive ones.
            ab.onNeutralInteraction(); ba.onNeutralInteraction();
        }
        // Adds 0.10 positive interactions to whichever side is still below 0.32 disposition, but
        // only while its affection is under 0.34, for at most 200 rounds. This leaves the pair
        // friendly without affection climbing far past the threshold.
        for (int i = 0; i < 200 && (ab.getOverallDisposition() < 0.32f
                || ba.getOverallDisposition() < 0.32f); i++) {
            if (ab.getOverallDisposition() < 0.32f && ab.getAffection() < 0.34f) {
                ab.onPositiveInteraction(0.10f);
            }
            if (ba.getOverallDisposition() < 0.32f && ba.getAffection() < 0.34f) {
                ba.onPositiveInteraction(0.10f);
            }
        }
        // Consumes any pending shift the staging left queued on each side before the conversation
        // starts.
        ab.consumePendingShiftFrom(); ba.consumePendingShiftFrom();

        // Both stand 3 blocks along +z from the source and 2 blocks apart, with yaws 90 and -90.
        av.method_5808(p.field_1352 - 1.0, p.field_1351, p.field_1350 + 3.0,
            90.0F, 0.0F);
        bv.method_5808(p.field_1352 + 1.0, p.field_1351, p.field_1350 + 3.0,
            -90.0F, 0.0F);
        av.method_5942().method_6340();
        bv.method_5942().method_6340();
        // Perception is refreshed after the move, then a 900-long conversation is forced from a
        // toward b; the result 2 counts the pair.
        a.debugRefreshPerception(); b.debugRefreshPerception();
        a.debugForceConversationWith(b, 900);
        com.allerel.sapience.villager.diagnostics.Diagnostics.get().event("CONVERSATION_TEST_ARMED",
            "pair=" + av.method_5667() + "/" + bv.method_5667());
        source.method_9226(() -> class_2561.method_43470(
            "§aConversation test armed: two close friends will complete one joint exchange."), false);
        return 2;
    }

    /**
     * Forces an adult line on every living villager within 32 blocks and counts children and
     * adults separately. The result is the child count, and the reply expects children to stay
     * silent.
     */
    private static int forceBabySpeak(class_2168 source) {
        class_243 p = source.method_9222();
        int babies = 0, adults = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 1024) continue;
            b.debugTrySayAdultLine();
            if (v.method_6109()) babies++; else adults++;
        }
        int fb = babies, fa = adults;
        source.method_9226(() -> class_2561.method_43470("§eForced an adult line on " + fb + " child(ren) + "
            + fa + " adult(s); children should be suppressed."), false);
        return babies;
    }

    /**
     * Seeds a 0.75 grudge on each living villager within 48 blocks. The target is either the
     * player nearest the source or that villager's nearest living neighbour.
     */
    private static int forceGrudge(class_2168 source, boolean vsPlayer) {
        class_243 p = source.method_9222();
        java.util.Collection<VillagerBrain> brains =
            SmartVillagerManager.getInstance().getAllBrains();
        // Seed a grudge toward the nearest other villager, or toward the nearest
        // player, on every villager within 48 blocks. 2304 = 48².
        net.minecraft.class_1657 nearestPlayer = vsPlayer && source.method_9225() != null
            ? source.method_9225().method_18459(p.field_1352, p.field_1351, p.field_1350,
                96.0, false) : null;
        // The player is looked up once, with method_18459 given radius 96 and false. When no
        // player is found every target is null and nothing is seeded.
        int count = 0;
        for (VillagerBrain b : brains) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 2304) continue;
            java.util.UUID target = null;
            if (vsPlayer) {
                if (nearestPlayer != null) target = nearestPlayer.method_5667();
            } else {
                // The neighbour search starts at 256, so only another living villager within 16
                // blocks can become the target; a villager with none is skipped.
                class_1646 nn = null; double best = 256.0;
                for (VillagerBrain ob : brains) {
                    class_1646 ov = ob.getVillager();
                    if (ov == null || ov == v || !ov.method_5805()) continue;
                    double dd = v.method_5858(ov);
                    if (dd < best) { best = dd; nn = ov; }
                }
                if (nn != null) target = nn.method_5667();
            }
            if (target == null) continue;
            b.debugAddGrudge(target, 0.75f);
            count++;
        }
        int fc = count;
        source.method_9226(() -> class_2561.method_43470("§cSeeded a grudge on " + fc + " villager(s) "
            + (vsPlayer ? "toward you. Watch your back." : "toward their neighbours.")), false);
        return count;
    }

    /** Seeds ONE grudge on the nearest villager toward its nearest neighbour. */
    private static int forceGrudgeOne(class_2168 source) {
        // Neither search has a distance limit: the aggressor is the living villager nearest the
        // source, and the target is that villager's nearest living other villager. Both missing
        // cases return 0 with no message.
        net.minecraft.class_243 p = source.method_9222();
        java.util.Collection<VillagerBrain> brains =
            SmartVillagerManager.getInstance().getAllBrains();
        VillagerBrain agg = null; class_1646 aggV = null; double best = Double.MAX_VALUE;
        for (VillagerBrain b : brains) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            double dd = v.method_5707(p);
            if (dd < best) { best = dd; agg = b; aggV = v; }
        }
        if (agg == null) return 0;
        class_1646 target = null; double tbest = Double.MAX_VALUE;
        for (VillagerBrain ob : brains) {
            class_1646 ov = ob.getVillager();
            if (ov == null || ov == aggV || !ov.method_5805()) continue;
            double dd = aggV.method_5858(ov);
            if (dd < tbest) { tbest = dd; target = ov; }
        }
        if (target == null) return 0;
        agg.debugAddGrudge(target.method_5667(), 0.75f);
        source.method_9226(() -> class_2561.method_43470(
            "§cOne villager now holds a grudge against its neighbour."), false);
        return 1;
    }

    /**
     * Each living villager within 48 blocks gets 0.9 loyalty toward every living villager within
     * 16 blocks of it. Pairs inside both ranges bond from both sides, since each is visited as b.
     * The result counts villagers that bonded at least once.
     */
    private static int forceBond(class_2168 source) {
        class_243 p = source.method_9222();
        java.util.Collection<VillagerBrain> brains =
            SmartVillagerManager.getInstance().getAllBrains();
        int count = 0;
        for (VillagerBrain b : brains) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 2304) continue;
            boolean any = false;
            for (VillagerBrain ob : brains) {
                class_1646 ov = ob.getVillager();
                if (ov == null || ov == v || !ov.method_5805()) continue;
                if (v.method_5858(ov) <= 256.0) {
                    b.debugAddLoyalty(ov.method_5667(), 0.9f);
                    any = true;
                }
            }
            if (any) count++;
        }
        int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aBonded " + fc + " villager(s) to their neighbours. They'll defend each other."), false);
        return count;
    }

    /**
     * Deterministic snapshot of every living villager (sorted by UUID, with a
     * SHA-256 of its saved brain) and of the civilization state, for comparing runs.
     */
    private static int determinismState(class_2168 source) {
        // Builds the snapshot as one string: DETSTATE, then one |v= record per villager, then one
        // |civ= record.
        SmartVillagerManager manager = SmartVillagerManager.getInstance();
        VillageManager village = VillageManager.getInstance();
        com.allerel.sapience.villager.society.SocietySystem society =
            com.allerel.sapience.villager.society.SocietySystem.getInstance();
        java.util.List<VillagerBrain> brains = new java.util.ArrayList<>(manager.getAllBrains());
        // Dead or missing villagers are removed before sorting, so the sort key never reads a null
        // villager.
        brains.removeIf(b -> b.getVillager() == null || !b.getVillager().method_5805());
        // This sort uses the UUID's string form, unlike the UUID ordering in lodBrainsNear, and
        // the two can order the same villagers differently.
        brains.sort(java.util.Comparator.comparing(b -> b.getVillager().method_5667().toString()));
        StringBuilder out = new StringBuilder("DETSTATE");
        for (VillagerBrain brain : brains) {
            net.minecraft.class_1646 entity = brain.getVillager();
            Goal goal = brain.getCurrentGoal();
            // Needs are printed as rounded thousandths, so 0.7504 and 0.7499 both print 750 and
            // small float noise does not show in comparisons.
            int hunger = Math.round(brain.getNeedSystem().getSatisfaction(NeedType.HUNGER) * 1000F);
            int rest = Math.round(brain.getNeedSystem().getSatisfaction(NeedType.REST) * 1000F);
            Blueprint.Type build = brain.getBuildingSystem().currentBuildType();
            // Field keys: v UUID, p block position, g goal or -, s state, r role, n hunger/rest, b
            // build type or -, h brain hash. '|' and ',' in the state text become '/', so they
            // cannot split records or fields.
            out.append("|v=").append(entity.method_5667())
                .append(",p=").append(entity.method_31477()).append('/')
                    .append(entity.method_31478()).append('/')
                    .append(entity.method_31479())
                .append(",g=").append(goal == null ? "-" : goal.getType().name())
                .append(",s=").append(brain.getCurrentState().replace('|', '/').replace(',', '/'))
                .append(",r=").append(village.getRole(entity.method_5667()).name())
                .append(",n=").append(hunger).append('/').append(rest)
                .append(",b=").append(build == null ? "-" : build.name())
                .append(",h=").append(determinismBrainHash(brain));
        }
        // Structures and repairable entries are sorted before printing, so the order of
        // VillageManager's lists does not change the snapshot. The sort acts on the lists these
        // getters return.
        java.util.List<Long> structures = village.getStructuresRaw();
        java.util.Collections.sort(structures);
        java.util.List<String> repairable = village.getRepairableEncoded();
        java.util.Collections.sort(repairable);
        out.append("|civ=name/").append(society.getVillageName().replace('|', '/').replace(',', '/'))
            .append(",gov/").append(society.getGovernment().name())
            .append(",ruler/").append(society.getRulerId() == null ? "-" : society.getRulerId())
            .append(",center/").append(village.getVillageCenter() == null
                ? "-" : village.getVillageCenter().method_10063())
            .append(",pop/").append(village.getPopulation())
            .append(",day/").append(village.getDayAge())
            .append(",threats/").append(village.getThreatsSurvived())
            .append(",structures/").append(structures)
            .append(",repairable/").append(repairable);
        String snapshot = out.toString();
        source.method_9226(() -> class_2561.method_43470(snapshot), false);
        return 1;
    }

    /**
     * Hashes the brain's NBT in its toString form, UTF-8 encoded, with SHA-256, and prints the
     * digest as 64 lower-case hex characters. Any change in that text, even in field order,
     * changes the hash.
     */
    private static String determinismBrainHash(VillagerBrain brain) {
        try {
            byte[] bytes = brain.toNbt().toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            return java.util.HexFormat.of().formatHex(
                java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256 as a MessageDigest, so this path is turned
            // into an unchecked error.
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    /** Persistence snapshot: the live civilization identity next to the last loaded one. */
    private static int persistenceState(class_2168 source) {
        // Prints the live society identity next to CivilizationState's last loaded one. "?" marks
        // that nothing was loaded and "-" marks that there is no ruler, so the two cases stay
        // distinct; '|' and ',' in names become '/'.
        com.allerel.sapience.villager.society.SocietySystem society =
            com.allerel.sapience.villager.society.SocietySystem.getInstance();
        String name = society.getVillageName().replace('|', '/').replace(',', '/');
        String government = society.getGovernment().name();
        String ruler = society.getRulerId() == null ? "-" : society.getRulerId().toString();
        com.allerel.sapience.villager.village.CivilizationState.LoadedIdentity loaded =
            com.allerel.sapience.villager.village.CivilizationState.getLastLoadedIdentity();
        String loadedName = loaded == null ? "?" : loaded.villageName().replace('|', '/').replace(',', '/');
        String loadedGovernment = loaded == null ? "?" : loaded.government();
        String loadedRuler = loaded == null || loaded.rulerId() == null
            ? "-" : loaded.rulerId().toString();
        int brains = SmartVillagerManager.getInstance().getActiveBrainCount();
        source.method_9226(() -> class_2561.method_43470("PERSISTSTATE|name=" + name
            + "|government=" + government + "|ruler=" + ruler
            + "|brains=" + brains + "|loadedName=" + loadedName
            + "|loadedGovernment=" + loadedGovernment + "|loadedRuler=" + loadedRuler), false);
        return 1;
    }

    /**
     * Sends totals, averages, histograms and one line per brain; brains without a villager are
     * skipped in both passes.
     */
    private static int debugDump(class_2168 source) {
        SmartVillagerManager mgr = SmartVillagerManager.getInstance();
        VillageManager vm = VillageManager.getInstance();
        int brains = mgr.getActiveBrainCount();

        source.method_9226(() -> class_2561.method_43470("§6§l=== Sapience debug ==="), false);
        source.method_9226(() -> class_2561.method_43470("§7brains §f" + brains
            + " §7villages §f" + vm.getVillageCount()
            + " §7festival §f" + vm.isFestivalActive()
            + " §7underAttack §f" + vm.isUnderAttack()), false);

        // Population histogram: what they're doing and what role they fill.
        java.util.Map<String, Integer> byState = new java.util.TreeMap<>();
        // TreeMap keeps the histogram keys sorted, so the output order is stable between runs.
        java.util.Map<String, Integer> byRole = new java.util.TreeMap<>();
        float sumFood = 0, sumMorale = 0; int n = 0;
        for (VillagerBrain b : mgr.getAllBrains()) {
            if (b.getVillager() == null) continue;
            byState.merge(b.getCurrentState(), 1, Integer::sum);
            byRole.merge(cap(vm.getRole(b.getVillager().method_5667()).name()), 1, Integer::sum);
            // HUNGER's satisfaction is the "how fed is this villager" fraction.
            sumFood += b.getNeedSystem().getSatisfaction(NeedType.HUNGER);
            sumMorale += b.getPsychologySystem().getMorale();
            n++;
        }
        // Averages are printed only when at least one brain was counted, which avoids dividing by
        // zero; a mean food of 0.734 prints as 73%.
        if (n > 0) {
            String foodAvg = Math.round(sumFood / n * 100f) + "%";
            String moraleAvg = Math.round(sumMorale / n * 100f) + "%";
            source.method_9226(() -> class_2561.method_43470("§7avg food §f" + foodAvg
                + " §7avg morale §f" + moraleAvg), false);
            source.method_9226(() -> class_2561.method_43470("§7doing: §f" + histogram(byState)), false);
            source.method_9226(() -> class_2561.method_43470("§7roles: §f" + histogram(byRole)), false);
        }

        // Per-villager lines: name, role, village, state, marriage, food, relations, position.
        for (VillagerBrain b : mgr.getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null) continue;
            java.util.UUID id = v.method_5667();
            String name = b.getVillagerName() != null ? b.getVillagerName() : "?";
            int food = Math.round(b.getNeedSystem().getSatisfaction(NeedType.HUNGER) * 100f);
            // One line per villager: name, role and village label, state, marriage state, food as
            // a HUNGER percentage, relationship and friend counts, then block position.
            String line = String.format("§7%s §8| %s/%s | doing=%s | %s | food=%d%% | rels=%d fr=%d | @%d,%d,%d",
                name, cap(vm.getRole(id).name()), vm.getVillageLabel(id),
                b.getCurrentState(),
                b.getFamilySystem().getMarriageState(), food,
                b.getSocialNetwork().getRelationshipCount(),
                b.getSocialNetwork().getFriends().size(),
                v.method_31477(), v.method_31478(), v.method_31479());
            source.method_9226(() -> class_2561.method_43470(line), false);
        }
        return 1;
    }

    /**
     * toggleOverlay returns the new state, and the reply follows it.
     */
    private static int toggleOverlay(class_2168 source) {
        boolean on = DebugOverlay.toggleOverlay();
        source.method_9226(() -> class_2561.method_43470(on
            ? "§aDebug overlay ON. §7Floating diagnostics above nearby villagers."
            : "§7Debug overlay OFF."), false);
        return 1;
    }

    /**
     * Toggles watching for the nearest villager within 24 blocks of the executing player, so
     * running it again on the same villager stops watching. The name falls back to "villager" when
     * there is no brain or no name.
     */
    private static int watchNearest(class_2168 source) {
        class_1646 closest = nearestVillager(source, 24);
        if (closest == null) {
            source.method_9213(class_2561.method_43470("No villager within 24 blocks to watch."));
            return 0;
        }
        boolean watching = DebugOverlay.toggleWatch(closest.method_5667());
        VillagerBrain b = SmartVillagerManager.getInstance().getBrain(closest);
        String name = b != null && b.getVillagerName() != null ? b.getVillagerName() : "villager";
        source.method_9226(() -> class_2561.method_43470(watching
            ? "§aWatching §f" + name + "§7. Live state in your action bar. Re-run to stop."
            : "§7Stopped watching."), false);
        return 1;
    }

    /** Nearest villager within {@code range} of the executing player, or null. */
    private static class_1646 nearestVillager(class_2168 source, double range) {
        // Non-player sources get null. The box is the player's bounding box grown by range, and
        // its corners lie beyond range (for 24, about 34 blocks along a horizontal diagonal), so
        // the squared-distance test trims the search to a true radius.
        if (!(source.method_9228() instanceof net.minecraft.class_3222 player)) return null;
        net.minecraft.class_238 box = player.method_5829().method_1014(range);
        class_1646 closest = null; double best = Double.MAX_VALUE;
        for (net.minecraft.class_1297 e :
                player.method_37908().method_8333(player, box, e -> e instanceof class_1646)) {
            double d = e.method_5858(player);
            if (d <= range * range && d < best) { best = d; closest = (class_1646) e; }
        }
        return closest;
    }

    private static int directionHelp(class_2168 source) {
        source.method_9226(() -> class_2561.method_43470(
            "Ask the nearest villager about: home, food, water, wood, stone, or danger."), false);
        return 1;
    }

    /** Asks the nearest villager for directions to a landmark. */
    private static int askDirections(class_2168 source, String landmark) {
        // nearestVillager returns non-null only for a player source, which is what lets the source
        // entity be cast to class_3222 below.
        class_1646 closest = nearestVillager(source, 16.0);
        if (closest == null) {
            source.method_9213(class_2561.method_43470("No villager within 16 blocks to ask."));
            return 0;
        }
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(closest);
        if (brain == null) {
            source.method_9213(class_2561.method_43470("That villager has not gathered their thoughts yet."));
            return 0;
        }
        String name = brain.getVillagerName() == null
            ? "The villager" : brain.getVillagerName();
        String answer = brain.onDirectionQuestion(
            (net.minecraft.class_3222) source.method_9228(), landmark);
        // A null answer ends with 0 and no reply.
        if (answer == null) return 0;
        source.method_9226(() -> class_2561.method_43470("§e" + name + ": §f\"" + answer + "\""), false);
        // Each answer is logged as a REMEMBERED_DIRECTION event with the landmark and the answer.
        com.allerel.sapience.villager.diagnostics.Diagnostics.get().event(
            "REMEMBERED_DIRECTION", closest, "landmark=" + landmark + " answer=" + answer);
        return 1;
    }

    /** The village's chronicle — its 15 most recent entries. */
    private static int showHistory(class_2168 source) {
        // Chronicle.recent(15) supplies the entries; the header is sent even when the list is
        // empty.
        java.util.List<String> entries = com.allerel.sapience.villager.village.Chronicle.recent(15);
        String name = com.allerel.sapience.villager.society.SocietySystem.getInstance().getVillageName();
        source.method_9226(() -> class_2561.method_43470("§6§l=== Chronicle of " + name + " ==="), false);
        if (entries.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("§7Nothing of note has happened yet."), false);
            return 1;
        }
        for (String e : entries) {
            source.method_9226(() -> class_2561.method_43470(e), false);
        }
        return 1;
    }

    /** Lists every known village, one described line each. */
    private static int listVillages(class_2168 source) {
        // The header count comes from getVillageCount and the lines from describeVillages. The
        // fallback text appears only when the count is 0, and its wording depends on whether any
        // brain is loaded.
        VillageManager vm = VillageManager.getInstance();
        int n = vm.getVillageCount();
        source.method_9226(() -> class_2561.method_43470("§6§l=== Villages (" + n + ") ==="), false);
        for (String line : vm.describeVillages()) {
            source.method_9226(() -> class_2561.method_43470(line), false);
        }
        if (n == 0) {
            boolean anyLoaded = SmartVillagerManager.getInstance().getActiveBrainCount() > 0;
            source.method_9226(() -> class_2561.method_43470(anyLoaded
                ? "§7(none yet, villagers cluster into a settlement within a few seconds of loading)"
                : "§7(no villagers loaded nearby. Find or travel to a Minecraft village; their minds wake once you're close.)"), false);
        }
        return 1;
    }

    /** Detailed inspector for the villager nearest the player. */
    private static int inspectNearest(class_2168 source) {
        // Same search as nearestVillager(source, 16.0), done inline here; the player binding is
        // reused later for the knowledge and bond lookups.
        net.minecraft.class_1297 executor = source.method_9228();
        if (!(executor instanceof net.minecraft.class_3222 player)) {
            source.method_9213(class_2561.method_43470("This command must be run by a player."));
            return 0;
        }
        net.minecraft.class_238 box = player.method_5829().method_1014(16.0);
        java.util.List<net.minecraft.class_1297> nearby = player.method_37908().method_8333(player, box,
            e -> e instanceof class_1646);
        class_1646 closest = null; double best = Double.MAX_VALUE;
        for (net.minecraft.class_1297 e : nearby) {
            double d = e.method_5858(player);
            if (d <= 16.0 * 16.0 && d < best) { best = d; closest = (class_1646) e; }
        }
        if (closest == null) {
            source.method_9213(class_2561.method_43470("No villager within 16 blocks."));
            return 0;
        }
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(closest);
        if (brain == null) {
            source.method_9213(class_2561.method_43470("That villager has no Sapience brain yet."));
            return 0;
        }

        java.util.UUID id = closest.method_5667();
        Personality p = brain.getPersonality();
        String name = brain.getVillagerName() != null ? brain.getVillagerName() : "Unnamed";

        source.method_9226(() -> class_2561.method_43470("§6§l=== " + name + " ==="), false);
        source.method_9226(() -> class_2561.method_43470("§7Role: §f"
            + cap(com.allerel.sapience.villager.village.VillageManager.getInstance().getRole(id).name())
            + "  §7Class: §f" + com.allerel.sapience.villager.society.SocietySystem.getInstance()
                .getSocialClass(id).title), false);
        // The pending role change is looked up with the world's method_8510 value, so its readout
        // can differ between calls.
        VillageManager.PendingRoleChange pendingRole = VillageManager.getInstance()
            .getPendingRoleChange(id, closest.method_37908().method_8510());
        if (pendingRole != null) {
            source.method_9226(() -> class_2561.method_43470("§7Considering: §f"
                + pendingRole.readout()), false);
        }
        source.method_9226(() -> class_2561.method_43470("§7Doing: §f" + brain.getCurrentState()
            + "  §7Mood: §f" + moodLabel(brain)), false);

        source.method_9226(() -> class_2561.method_43470("§7Personality:"), false);
        // Each of the five personality scores is shown as a five-segment bar; bar handles the
        // rounding.
        source.method_9226(() -> class_2561.method_43470("  §8O§7" + bar(p.getOpenness())
            + " §8C§7" + bar(p.getConscientiousness())
            + " §8E§7" + bar(p.getExtraversion())
            + " §8A§7" + bar(p.getAgreeableness())
            + " §8N§7" + bar(p.getNeuroticism())), false);
        source.method_9226(() -> class_2561.method_43470("§7Traits: §f" + Trait.describe(p)), false);

        String gatheringIntent = brain.getGatheringSystem().groundedIntentReadout();
        if (gatheringIntent != null) {
            source.method_9226(() -> class_2561.method_43470("§7Gathering intent: §f" + gatheringIntent), false);
        }

        Genome g = brain.getGenome();
        source.method_9226(() -> class_2561.method_43470("§7Genes: §f" + cap(g.hueName()) + "-toned, "
            + g.vigorName() + " §7(warmth " + pct(g.warmth())
            + " / vigor " + pct(g.getVigor()) + ", heritable, fixed for life)"), false);
        source.method_9226(() -> class_2561.method_43470("§7Psyche: §fmorale " + pct(brain.getPsychologySystem().getMorale())
            + " §7stress " + pct(brain.getPsychologySystem().getStress())
            + " §7pride " + pct(brain.getPsychologySystem().getPride())
            + " §7lonely " + pct(brain.getPsychologySystem().getLoneliness())
            + " §7· " + cap(brain.getPsychologySystem().getIdeology().name())), false);
        Emotion.CompoundEmotion compound = brain.getEmotionState().getCompoundEmotion();
        com.allerel.sapience.villager.psychology.PsychologySystem.GriefStage grief =
            brain.getPsychologySystem().getGriefStage();
        if (compound != null || grief != com.allerel.sapience.villager.psychology.PsychologySystem.GriefStage.NONE) {
            String extra = "";
            if (compound != null) extra += "feeling " + cap(compound.name());
            if (grief != com.allerel.sapience.villager.psychology.PsychologySystem.GriefStage.NONE)
                extra += (extra.isEmpty() ? "" : ", ") + "grieving (" + cap(grief.name()) + ")";
            final String fx = extra;
            source.method_9226(() -> class_2561.method_43470("§7Inner state: §f" + fx), false);
        }
        com.allerel.sapience.villager.military.MilitarySystem mil = brain.getMilitarySystem();
        // Rank is shown only when the villager has an assignment or ranks above RECRUIT; an
        // off-duty recruit shows no rank.
        String rankSuffix = (mil.getAssignment() != com.allerel.sapience.villager.military.MilitarySystem.Assignment.OFF_DUTY
            || mil.getRank() != com.allerel.sapience.villager.military.MilitarySystem.Rank.RECRUIT)
            ? "  §7Rank: §f" + cap(mil.getRank().name()) : "";
        source.method_9226(() -> class_2561.method_43470("§7Best skill: §f"
            + cap(brain.getSkillSystem().getBestSkill().name()) + " ("
            + pct(brain.getSkillSystem().getLevel(brain.getSkillSystem().getBestSkill())) + ")" + rankSuffix), false);
        // Earned vocation and primary workplace, when known.
        String vocation = brain.getEarnedVocation();
        net.minecraft.class_2338 workplace = brain.getEconomySystem().getPrimaryWorkshop();
        if (vocation != null || workplace != null) {
            // Either part may be missing, and the separator appears only when both are present.
            final String earned = (vocation != null ? "Vocation: " + vocation : "")
                + (vocation != null && workplace != null ? "  \u00b7  " : "")
                + (workplace != null ? "Primary workplace: " + workplace.method_23854() : "");
            source.method_9226(() -> class_2561.method_43470("§7Earned: §f" + earned), false);
        }
        source.method_9226(() -> class_2561.method_43470("§7Family: §f" + cap(brain.getFamilySystem().getMarriageState().name())
            + ", " + brain.getFamilySystem().getChildren().size() + " children  §7Friends: §f"
            + brain.getSocialNetwork().getFriends().size()
            + "  §7Memories: §f" + brain.getMemoryBank().getTotalMemoryCount()), false);
        com.allerel.sapience.villager.knowledge.KnowledgeSystem k = brain.getKnowledge();
        float toward = k.sentimentToward(player.method_5667());
        // Sentiment above 0.15 reads as warm and below -0.15 as wary; anything in between is
        // neutral.
        String opinion = toward > 0.15f ? "§awarm to you" : toward < -0.15f ? "§cwary of you" : "§7neutral about you";
        String heard = "";
        if (k.knows(player.method_5667(),
                com.allerel.sapience.villager.knowledge.KnowledgeSystem.Topic.DANGEROUS)) heard += " §c[heard you're dangerous]";
        if (k.knows(player.method_5667(),
                com.allerel.sapience.villager.knowledge.KnowledgeSystem.Topic.IS_KIND)) heard += " §a[heard you're kind]";
        final String kline = "§7Knows: §f" + k.beliefCount() + " beliefs · " + opinion + heard;
        source.method_9226(() -> class_2561.method_43470(kline), false);

        com.allerel.sapience.villager.social.Relationship relationshipToPlayer = brain.getSocialNetwork().get(player.method_5667());
        // Bond reasons appear only when the relationship exists and its disposition is at least
        // 0.20 in either direction. Up to three of the strongest memories are listed.
        if (relationshipToPlayer != null && Math.abs(relationshipToPlayer.getOverallDisposition()) >= 0.20f) {
            java.util.List<Memory> reasons =
                brain.getMemoryBank().getStrongestBondReasons(player.method_5667(), 3);
            if (!reasons.isEmpty()) {
                source.method_9226(() -> class_2561.method_43470("§7Why you matter:"), false);
                for (Memory reason : reasons) {
                    String line = bondReasonLine(reason);
                    source.method_9226(() -> class_2561.method_43470("  §8• §7" + line), false);
                }
            }
        }

        // Current strong feeling and reasoning
        java.util.List<String> reasoning = brain.getReasoning();
        Emotion domNow = brain.getEmotionState().getDominantEmotion();
        // A dominant emotion counts as a feeling only above 0.4 intensity. The Thoughts block
        // shows when there is a feeling or any reasoning.
        boolean hasFeeling = domNow != null && brain.getEmotionState().getIntensity(domNow) > 0.4f;
        if (hasFeeling || (reasoning != null && !reasoning.isEmpty())) {
            source.method_9226(() -> class_2561.method_43470("§7Thoughts:"), false);
            if (hasFeeling) {
                String feel = "I'm feeling " + domNow.adjective();
                source.method_9226(() -> class_2561.method_43470("  §8• §7" + feel), false);
            }
            if (reasoning != null) for (String r : reasoning)
                source.method_9226(() -> class_2561.method_43470("  §8• §7" + r), false);
        }

        // The last goal scores the villager weighed.
        java.util.List<String> scores = brain.getLastGoalScores();
        if (scores != null && !scores.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("§7Weighing: §f" + String.join(" §8|§f ", scores)), false);
        }

        // Biography, up to four lines: the coming-of-age mentor, then formative
        // memories, then chronicle entries about this villager.
        java.util.LinkedHashSet<String> biography = new java.util.LinkedHashSet<>();
        // A LinkedHashSet drops repeated lines and keeps insertion order, so the mentor line stays
        // first and duplicates do not use up the four slots.
        if (brain.getComingOfAgeMentorId() != null && brain.getComingOfAgeMentorSkill() != null) {
            biography.add("Looked to " + brain.getComingOfAgeMentorName() + " as a "
                + brain.getComingOfAgeMentorSkill().getDisplayName()
                + " mentor after witnessing " + brain.getComingOfAgeWitnessCount()
                + " completed jobs.");
        }

        // Formative memories fill the set first. Lines that map to null are skipped, and the loop
        // stops at four entries.
        for (Memory memory : brain.getMemoryBank().getFormativeMemories(4)) {
            String fact = biographyMemoryLine(memory);
            if (fact != null) biography.add(fact);
            if (biography.size() == 4) break;
        }
        if (biography.size() < 4) {
            for (com.allerel.sapience.villager.village.Chronicle.ChronicleEntry entry
                    : com.allerel.sapience.villager.village.Chronicle.forVillager(id, 4)) {
                // A coming-of-age chronicle entry is skipped when the mentor line is already
                // present, so the same event does not appear twice.
                if (entry.category() == com.allerel.sapience.villager.village.Chronicle.Category.COMING_OF_AGE
                    && brain.getComingOfAgeMentorId() != null) continue;
                biography.add(entry.render());
                if (biography.size() == 4) break;
            }
        }
        if (!biography.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("§7Lived biography:"), false);
            for (String fact : biography) {
                source.method_9226(() -> class_2561.method_43470("  §8• " + fact), false);
            }
        }
        // Shows only the first of up to 16 formative memories that maps to a place line.
        for (Memory memory : brain.getMemoryBank().getFormativeMemories(16)) {
            String place = meaningfulPlaceLine(memory);
            if (place != null) {
                source.method_9226(() -> class_2561.method_43470("§7Meaningful place: §f" + place), false);
                break;
            }
        }
        java.util.UUID ruler = com.allerel.sapience.villager.society.SocietySystem.getInstance().getRulerId();
        // leadershipAcceptanceReasons receives the ruler id even when it is null; an empty list
        // hides the section.
        java.util.List<String> leaderReasons = brain.leadershipAcceptanceReasons(ruler);
        if (!leaderReasons.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("§7Current leader:"), false);
            for (String reason : leaderReasons) {
                source.method_9226(() -> class_2561.method_43470("  §8• §7" + reason), false);
            }
        }

        source.method_9226(() -> class_2561.method_43470("§7More: §f/sapience stats §8· §f/sapience history"), false);
        return 1;
    }

    private static String meaningfulPlaceLine(Memory memory) {
        // Returns null for a memory with no location or a kind outside the list, and the caller
        // then tries the next memory.
        if (memory == null || memory.getLocation() == null) return null;
        String where = memory.getLocation().method_23854();
        return switch (memory.getEventKind()) {
            case BIRTHPLACE -> where + " \u00b7 remembered birthplace";
            case WITNESSED_DEATH -> where + " \u00b7 witnessed a confirmed death there";
            case HELPED_WHEN_STARVING, SAVED_WHEN_STARVING -> where + " \u00b7 survived a food crisis there";
            case RECEIVED_GIFT -> where + " \u00b7 remembers a concrete kindness there";
            case BETRAYED, ATTACKED, WITNESSED_SABOTAGE -> where + " \u00b7 remembers a serious wrong there";
            case REUNION -> where + " \u00b7 reunited with someone there";
            default -> null;
        };
    }

    private static String bondReasonLine(Memory memory) {
        // Every kind yields a line; kinds not listed fall back to the generic one.
        return switch (memory.getEventKind()) {
            case HELPED_WHEN_STARVING -> "you helped when food ran out";
            case SAVED_WHEN_STARVING -> "you saved them from starvation";
            case RECEIVED_GIFT -> "you gave them something they remember";
            case BETRAYED -> "they remember your betrayal";
            case ATTACKED -> "they remember you attacking them";
            case WITNESSED_SABOTAGE -> "they saw you damage village property";
            case REUNION -> "you met again after time apart";
            default -> "you share a remembered event";
        };
    }

    private static String biographyMemoryLine(Memory memory) {
        // subject is null without a related entity. In that case most kinds return null: only
        // WITNESSED_DEATH falls back to a line without a subject, and BIRTHPLACE uses the location
        // instead.
        String subject = memory.getRelatedEntity() == null
            ? null : rememberedSubject(memory.getRelatedEntity());
        return switch (memory.getEventKind()) {
            case BIRTHPLACE -> memory.getLocation() == null ? null
                : "Born near " + memory.getLocation().method_23854() + ".";
            case WITNESSED_DEATH -> subject == null
                ? "Witnessed a confirmed death." : "Witnessed " + subject + " die.";
            case HELPED_WHEN_STARVING -> subject == null ? null
                : subject + " helped when food ran out.";
            case SAVED_WHEN_STARVING -> subject == null ? null
                : subject + " saved them from starvation.";
            case RECEIVED_GIFT -> subject == null ? null
                : "Received a remembered gift from " + subject + ".";
            case BETRAYED -> subject == null ? null : "Was betrayed by " + subject + ".";
            case ATTACKED -> subject == null ? null : "Was attacked by " + subject + ".";
            case REUNION -> subject == null ? null : "Reunited with " + subject + ".";
            case COMING_OF_AGE_MENTORSHIP -> subject == null ? null
                : "Came of age looking to " + subject + " as a mentor.";
            default -> null;
        };
    }

    private static String rememberedSubject(java.util.UUID id) {
        // Falls back to the first 8 characters of the UUID text, such as "123e4567" from
        // 123e4567-e89b-…, when there is no brain or no name.
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(id);
        return brain != null && brain.getVillagerName() != null
            ? brain.getVillagerName() : id.toString().substring(0, 8);
    }

    /** The village's story so far — yesterday's chronicle plus today's events. */
    private static int recap(class_2168 source) {
        // Both days are fetched by number from Chronicle, with yesterday as day - 1.
        int day = VillageManager.getInstance().getDayAge();
        String name = SocietySystem.getInstance().getVillageName();
        java.util.List<String> yesterday = com.allerel.sapience.villager.village.Chronicle.ofDay(day - 1);
        java.util.List<String> today = com.allerel.sapience.villager.village.Chronicle.ofDay(day);

        source.method_9226(() -> class_2561.method_43470("§6=== " + name + ", the story so far ==="), false);
        if (yesterday.isEmpty() && today.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("§7Quiet days. Nothing worth a line in the chronicle yet."), false);
            return 1;
        }
        if (!yesterday.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("§eYesterday:"), false);
            int from = Math.max(0, yesterday.size() - 10);
            for (int i = from; i < yesterday.size(); i++) {
                String line = yesterday.get(i);
                source.method_9226(() -> class_2561.method_43470("§7  " + line), false);
            }
        }
        if (!today.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("§eToday so far:"), false);
            int from = Math.max(0, today.size() - 10);
            for (int i = from; i < today.size(); i++) {
                String line = today.get(i);
                source.method_9226(() -> class_2561.method_43470("§7  " + line), false);
            }
        }
        return 1;
    }

    /** Village overview: civic state, leader, age, defence, simulation tiers, your standing. */
    private static int villageStats(class_2168 source) {
        SocietySystem soc = SocietySystem.getInstance();
        VillageManager vm = VillageManager.getInstance();
        // Population is the active brain count, so only loaded minds count. With none, a hint is
        // sent and the result is still 1.
        int pop = SmartVillagerManager.getInstance().getActiveBrainCount();
        if (pop == 0) {
            // The population counts only loaded minds.
            source.method_9226(() -> class_2561.method_43470(
                "§7No living villagers are loaded near you yet. Find a village, "
                + "then §f/villager §7reads any one's mind."), false);
            return 1;
        }

        source.method_9226(() -> class_2561.method_43470("§6§l=== " + soc.getVillageName() + " ==="), false);
        source.method_9226(() -> class_2561.method_43470("§7Population: §f" + pop
            + "  §7Civic state: §f" + soc.getCivicStateName()), false);

        java.util.UUID ruler = soc.getRulerId();
        String rulerName = "§8(none)";
        if (ruler != null) {
            // byId scans all brains for the ruler's UUID. A ruler with no loaded brain or no name
            // shows "Unknown", and no ruler at all shows "(none)".
            VillagerBrain rb = byId(ruler);
            rulerName = rb != null && rb.getVillagerName() != null ? rb.getVillagerName() : "Unknown";
        }
        final String rn = rulerName;
        source.method_9226(() -> class_2561.method_43470("§7Leader: §f" + rn
            + "  §7Council: §f" + soc.getCouncilMembers().size()), false);
        source.method_9226(() -> class_2561.method_43470("§7Age: §f" + vm.getDayAge() + " days  §7Threats survived: §f"
            + vm.getThreatsSurvived()), false);
        source.method_9226(() -> class_2561.method_43470("§7Defence: " + (vm.isUnderAttack()
            ? "§c⚔ UNDER ATTACK" : "§aat peace")), false);
        int active = 0;
        int background = 0;
        int dormant = 0;
        for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
            // The switch has no default, so a tier other than these three is counted nowhere.
            switch (brain.getSimulationTier()) {
                case ACTIVE -> active++;
                case BACKGROUND -> background++;
                case DORMANT -> dormant++;
            }
        }
        // The counters are copied to effectively final locals because the reply lambdas capture
        // them.
        int activeCount = active;
        int backgroundCount = background;
        int dormantCount = dormant;
        com.allerel.sapience.config.SapienceConfig configuration = com.allerel.sapience.config.SapienceConfig.get();
        source.method_9226(() -> class_2561.method_43470("§7Loaded minds: §f" + pop + " §8(§a"
            + activeCount + " full§8, §e" + backgroundCount + " background§8, §7"
            + dormantCount + " dormant§8)"), false);
        // State the live boundaries, so the player can tell why distant
        // villagers go quiet.
        source.method_9226(() -> class_2561.method_43470("§7Sapience radii: §f"
            + configuration.activeSimulationDistance + " full / "
            + configuration.backgroundSimulationDistance
            + " background blocks  §8· Minecraft simulation distance "
            + source.method_9211().method_3760().method_38651() + " chunks"), false);
        source.method_9226(() -> class_2561.method_43470("§8Sapience never loads chunks; unloaded villagers remain under Minecraft's simulation boundary."), false);

        // Player's earned standing with this village.
        if (source.method_9228() instanceof net.minecraft.class_3222 p) {
            // Standing is shown only to a player source, from VillageManager's reputation for that
            // player, through reputationTier.
            float rep = vm.getReputation(p.method_5667());
            source.method_9226(() -> class_2561.method_43470("§7Your standing: "
                + com.allerel.sapience.villager.village.VillageManager.reputationTier(rep)), false);
        }
        return 1;
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private static String histogram(java.util.Map<String, Integer> m) {
        // Entries print in map order as key×count joined by ", ", for example Farmer×3, Miner×1;
        // an empty map gives "(none)".
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, Integer> e : m.entrySet()) {
            if (sb.length() > 0) sb.append("§7, §f");
            sb.append(e.getKey()).append("×").append(e.getValue());
        }
        return sb.length() == 0 ? "(none)" : sb.toString();
    }

    /** Brain for a given villager UUID, or null. */
    private static VillagerBrain byId(java.util.UUID id) {
        // Linear scan over all brains; returns null when no villager has that UUID.
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b.getVillager().method_5667().equals(id)) return b;
        }
        return null;
    }

    /** Lower-case name of the dominant emotion, or "calm" when there is none. */
    private static String moodLabel(VillagerBrain brain) {
        Emotion e = brain.getEmotionState().getDominantEmotion();
        // The name is only lower-cased, unlike cap, so SADNESS becomes "sadness".
        return e == null ? "calm" : e.name().toLowerCase();
    }

    /** 5-segment bar for a 0-1 trait value. */
    private static String bar(float v) {
        // Rounds v×5 to a whole number: 0.62 fills 3, and 0.5 also fills 3 because Math.round
        // rounds halves up. Values above 1 fill all five segments and negative values fill none.
        int filled = Math.round(v * 5f);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) sb.append(i < filled ? "§a▰" : "§8▱");
        return sb.toString();
    }

    private static String pct(float v) {
        // Rounds to a whole percentage, so 0.456 prints as 46%.
        return Math.round(v * 100f) + "%";
    }

    /** Turns a CONSTANT_CASE name into capitalised words for display. */
    private static String cap(String s) {
        // null and empty strings come back unchanged. "GROUP_HOUSE" becomes "Group house", with
        // only the first letter upper-cased.
        if (s == null || s.isEmpty()) return s;
        s = s.replace('_', ' ').toLowerCase();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
