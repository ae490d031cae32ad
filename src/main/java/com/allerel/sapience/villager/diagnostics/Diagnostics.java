/*
 * Records a per-session plain-text log and, optionally, a per-villager behavior CSV for the
 * villager AI. The server calls tick once per world tick. The session opens lazily, an anomaly
 * scan runs every 20 world ticks, an aggregate snapshot every 600 and, when tracing is on, a CSV
 * sample every 10. Event, rally, hazard, exception and flee-damage hooks are called from elsewhere
 * and write into the same file through line and flush, sharing the counters that close turns into
 * a summary and verdict. All state lives on one singleton, and startSession resets it after
 * pruning older files.
 */
package com.allerel.sapience.villager.diagnostics;

import com.allerel.sapience.SapienceMod;
import com.allerel.sapience.config.DevelopmentSettings;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.communication.SpeechBubbles;
import com.allerel.sapience.villager.coordination.TaskClaimRegistry;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.village.VillageManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Diagnostics — an observer that writes one plain-text session file so problems can be
 * found without screenshots. Captures (a) periodic villager snapshot lines, (b) auto-detected
 * ANOMALIES (stuck villager, stuck in water, starving-with-food, in-the-void, work stall, ...), and (c)
 * notable EVENTS (death, rally, hazard). Enabled via the {@code enableDiagnostics} config option,
 * development force-active mode, or the {@code sapience.behaviortrace} / {@code sapience.fulldiag}
 * system properties.
 * File: {@code <game dir>/sapience-diag/session-<ts>.log}.
 * <p>
 * Anomaly detections are latched per-villager so each problem is logged once until it clears.
 */
public final class Diagnostics {

    /**
     * Single shared recorder. The private constructor leaves get as the only way in, so every hook
     * writes to the same files and counters.
     */
    private static final Diagnostics INSTANCE = new Diagnostics();
    public static Diagnostics get() { return INSTANCE; }
    private Diagnostics() { }

    /**
     * Both intervals are tested by taking the world tick modulo the interval, so scans run on
     * ticks 0, 20, 40 and snapshots on 0, 600, 1200. A world tick that jumps past a multiple skips
     * that run.
     */
    private static final int SCAN_INTERVAL = 20;       // anomaly scan every second
    private static final int SNAPSHOT_INTERVAL = 600;  // periodic aggregate snapshot (30s)
    /** Retention limits per kind of diagnostic file (session log, behavior CSV). */
    private static final int MAX_RETAINED_FILES_PER_KIND = 10;
    /**
     * 96 MiB, or 100,663,296 bytes. pruneDiagnosticFiles keeps older files of one prefix only
     * while their summed size stays under this budget.
     */
    private static final long MAX_RETAINED_BYTES_PER_KIND = 96L * 1024L * 1024L;
    /** Size cap of one session log. */
    private static final long MAX_SESSION_LOG_BYTES = 16L * 1024L * 1024L;
    /** Size cap of one behavior CSV. */
    private static final long MAX_BEHAVIOR_CSV_BYTES = 64L * 1024L * 1024L;
    /** The session log is flushed after this many lines or this delay. */
    private static final int FLUSH_LINE_BATCH = 32;
    /**
     * flush writes the log out once 32 lines are pending or at least 1000 ms have passed since the
     * last flush. The CSV uses four times the line batch, which is 128 rows.
     */
    private static final long FLUSH_MAX_DELAY_MS = 1000L;

    // anomaly thresholds (ticks unless noted)
    private static final int STUCK_TICKS = 100;       // pathing w/o moving > 5s
    /**
     * Compared with strict greater-than in shouldFlagWaterStuck. With 20-tick steps the first flag
     * comes at 180 water ticks, and only if stillTicks has also reached STUCK_TICKS.
     */
    private static final int WATER_TICKS = 160;       // in water > 8s while also stuck
    /**
     * Reached after 15 consecutive qualifying scans, since 15 × 20 = 300.
     */
    private static final int STARVE_FOOD_TICKS = 300; // > 15s starving while carrying food
    /**
     * Reached after 90 consecutive scans in which hunger or rest stays at or near zero.
     */
    private static final int NEED_PINNED_TICKS = 1800; // food or rest critical for > 90s
    /**
     * Counting starts one scan after the goal is first seen, so the flag needs 91 scans of the
     * same unengaged labour goal.
     */
    private static final int WORKSTALL_TICKS = 1800;   // 90s labour goal held without execution
    /**
     * A block Y of -66 or lower latches IN_VOID. A villager at exactly -65 is not flagged.
     */
    private static final int VOID_Y = -65;
    // in combat for > 55s
    private static final int COMBAT_STUCK_TICKS = 1100;

    /**
     * Session log writer. It is null before a session and after close, and line silently drops
     * text while it is null.
     */
    private BufferedWriter writer;
    private Path file;
    /**
     * Latched on any IO failure. Once it is true, tick, event and the other hooks return early,
     * and only a new startSession call clears it.
     */
    private boolean failed;
    private boolean opened;       // writer + start line exist (lazy — only when something gets recorded)
    /**
     * Running UTF-8 byte count of the log, with two extra bytes per line for the break. line
     * checks it against MAX_SESSION_LOG_BYTES.
     */
    private long logBytesWritten;
    private int dirtyLines;
    private long lastFlushMs;
    /**
     * Set once the size-cap marker is written. After that, line discards every further line for
     * the rest of the session.
     */
    private boolean logTruncated;

    /**
     * Per-villager counters kept between anomaly scans. Each tick counter grows by SCAN_INTERVAL
     * per scan while its condition holds and returns to zero when it lapses. Each f-prefixed flag
     * latches when its anomaly is logged and clears with its counter, so one continuous episode is
     * reported once.
     */
    private static final class Track {
        class_2338 lastPos;
        int stillTicks, sameStateTicks, needPinnedTicks, restZeroTicks, starveFoodTicks, waterTicks, workStallTicks, combatStuckTicks;
        /**
         * Attacker of the current same-attacker flee chain. fleeChainHits counts that attacker's
         * consecutive direct melee hits, capped at 4.
         */
        UUID fleeChainAttacker;
        int fleeChainHits;
        int uninterruptedFleeMeleeHits;
        /**
         * Block position of the previous hit in the any-attacker chain.
         * VillagerBrain.localFleeMeleeContactContinuation compares it with the new hit's position
         * to decide whether the chain continues.
         */
        class_2338 uninterruptedFleeMeleeContactPos;
        /**
         * clearFleeContactChain leaves this counter alone. It is zeroed only in scanAnomalies,
         * once fleeAttritionRecovered holds.
         */
        int unresolvedFleeAttritionHits;
        String lastState = "";
        /**
         * Unengaged labour goal seen on the previous scan, or null. WORK_STALL accumulates only
         * while the same goal type repeats from scan to scan.
         */
        Goal.Type lastWorkGoal;
        boolean fStuck, fStarveFood, fNeedPinned, fWater, fVoid, fWorkStall, fCombatStuck;
    }

    /**
     * Keyed by villager UUID. scanAnomalies drops entries for villagers it did not find alive,
     * while noteFleeDamage may create entries between scans.
     */
    private final Map<UUID, Track> tracks = new HashMap<>();
    /**
     * TreeMaps, so the summary lists the kinds in alphabetical key order.
     */
    private final Map<String, Integer> anomalyCounts = new TreeMap<>();
    private final Map<String, Integer> eventCounts = new TreeMap<>();
    private final Set<String> seenExceptions = new HashSet<>();   // de-dupe AI crashes per session (log+summarize once)
    /**
     * exceptionCount counts every report, repeats included. violentDeathCount raises
     * SUSTAINED_VIOLENT_LOSS when it reaches exactly 4, so that anomaly appears at most once per
     * session.
     */
    private int exceptionCount, violentDeathCount;

    /**
     * Rolling ring of the last 200 tick durations used for p99 and max. tickRingIdx is the next
     * slot to overwrite, and tickRingCount is the number of filled slots, up to 200.
     */
    private static final int TICK_RING = 200;
    private final long[] tickNanos = new long[TICK_RING];
    private int tickRingIdx, tickRingCount;
    /**
     * Window counters cover ticks since the last resetPerformanceWindow or session start. The
     * session counters below cover the whole session and appear in the summary.
     */
    private long performanceWindowTicks;
    private long performanceWindowTicksOver250Ms;
    private long performanceWindowTicksOver1000Ms;
    /**
     * Zero until markTickStart first runs. noteTickEnd uses that zero to ignore an end that has no
     * start.
     */
    private long tickStartNanos;

    /**
     * Resets one measurement window, including the rolling percentile ring.
     */
    public void resetPerformanceWindow() {
        // Clearing the ring also resets the p99 and max printed by snapshots, which read 0 until
        // the next tick is noted.
        Arrays.fill(tickNanos, 0L);
        tickRingIdx = 0;
        tickRingCount = 0;
        performanceWindowTicks = 0;
        performanceWindowTicksOver250Ms = 0;
        performanceWindowTicksOver1000Ms = 0;
    }
    private long sessionTicks;
    private long sessionTickMaxNanos;
    private long sessionTicksOver250Ms;
    private long sessionTicksOver1000Ms;
    /**
     * Long.MIN_VALUE makes the first world tick always differ from it, so that tick is processed.
     */
    private long lastProcessedWorldTick = Long.MIN_VALUE;

    /** Mob ticks noted this session. */
    private long mobTicks;
    /** Behavior deliberately enabled: explicit behavior trace, full diagnostics, or development soak. */
    private boolean behaviorEnabled;
    /** Timestamps of recent deaths, for the 10s mass-death window. */
    private final ArrayDeque<Long> recentDeaths = new ArrayDeque<>();

    /**
     * Wall-clock session start. It gives the duration in the summary and the initial flush times
     * of both writers.
     */
    private long sessionStartMs;
    /**
     * digDownBlocks grows through noteDigDown, and only while a session file is open.
     */
    private int snapshotCount, digDownBlocks;

    // ── Full-behaviour trace (continuous per-villager position/state/needs/emotion/nav CSV) ──
    // On with force-active mode, -Dsapience.behaviortrace=true or -Dsapience.fulldiag=true, for
    // hunting subtle / rare-and-continuous behaviour (e.g. aimless wandering) that the ordinary
    // snapshots cannot sample densely enough.
    private static final int BEHAVIOR_INTERVAL = 10;  // sample every 10 ticks (~2/sec) per villager
    /**
     * CSV writer. It is null when tracing is off, after the 64 MiB cap, or after an IO error, and
     * writeBehaviorLine refuses rows while it is null.
     */
    private BufferedWriter behaviorWriter;
    private Path behaviorFile;
    private long behaviorBytesWritten;
    private int dirtyBehaviorLines;
    private long lastBehaviorFlushMs;
    /**
     * Position at each villager's previous sample, used to measure blocks moved between samples.
     */
    private final Map<UUID, class_243> behLastPos = new HashMap<>();
    /**
     * behaviorSummary divides the distance by samples × BEHAVIOR_INTERVAL to report average blocks
     * per tick.
     */
    private final Map<UUID, double[]> behAccum = new HashMap<>();            // {distanceMoved, samples}
    /**
     * For each villager, how many samples showed each state. The summary derives its percentage
     * shares from these counts.
     */
    private final Map<UUID, Map<String, Integer>> behStateTime = new HashMap<>();
    /**
     * Latest display name per villager, so summary rows can be labelled without a live brain.
     */
    private final Map<UUID, String> behName = new HashMap<>();

    // ── lifecycle ───────────────────────────────────────────────────────────────────────────

    /** Opens a new session file when capture is requested. Called on the first enabled tick. */
    public void startSession() { startSession(false); }

    /**
     * explicitRequest is true for leakCheck, fullReport and mark, which open a session even when
     * no capture option is set. Such sessions never get the behavior CSV.
     */
    private void startSession(boolean explicitRequest) {
        if (!explicitRequest && !captureRequested()) return;
        // Close the previous session and re-initialise the whole recorder before creating the new file.
        close();
        failed = false; opened = false;
        tracks.clear(); file = null; behaviorFile = null;
        anomalyCounts.clear(); eventCounts.clear();
        seenExceptions.clear();
        exceptionCount = 0; violentDeathCount = 0; snapshotCount = 0; digDownBlocks = 0;
        mobTicks = 0; recentDeaths.clear();
        tickRingIdx = tickRingCount = 0;
        performanceWindowTicksOver1000Ms = performanceWindowTicksOver250Ms = performanceWindowTicks = 0;
        sessionTicksOver1000Ms = sessionTicksOver250Ms = sessionTickMaxNanos = sessionTicks = 0;
        lastProcessedWorldTick = Long.MIN_VALUE;
        behLastPos.clear(); behAccum.clear(); behStateTime.clear(); behName.clear();
        logBytesWritten = 0L; dirtyLines = 0; logTruncated = false;
        behaviorBytesWritten = 0L; dirtyBehaviorLines = 0;
        sessionStartMs = System.currentTimeMillis();
        lastFlushMs = sessionStartMs; lastBehaviorFlushMs = sessionStartMs;
        try {
            Path dir = FabricLoader.getInstance().getGameDir().resolve("sapience-diag");
            Files.createDirectories(dir);
            // keepCount is one below the limit to leave room for the file about to be created, so
            // at most 10 session logs exist afterwards.
            pruneDiagnosticFiles(dir, "session-", MAX_RETAINED_FILES_PER_KIND - 1, MAX_RETAINED_BYTES_PER_KIND);
            pruneDiagnosticFiles(dir, "behavior-", MAX_RETAINED_FILES_PER_KIND - 1, MAX_RETAINED_BYTES_PER_KIND);
            // The millisecond part gives two sessions opened in the same second different names.
            // With the same name, TRUNCATE_EXISTING would empty the earlier file.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"));
            file = dir.resolve("session-" + stamp + ".log");
            writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            opened = true;
            // The header lines count toward the 16 MiB cap like any other line.
            line("=== SAPIENCE DIAGNOSTICS ===  started " + stamp);
            line("config: speech=" + SapienceConfig.get().enableSpeech
                + " build=" + SapienceConfig.get().enableBuilding
                + " gather=" + SapienceConfig.get().enableGathering
                + " combat=" + SapienceConfig.get().enableCombat
                + " forceActive=" + DevelopmentSettings.forceActive()
                + " activeDist=" + SapienceConfig.get().activeSimulationDistance
                + " backgroundDist=" + SapienceConfig.get().backgroundSimulationDistance);
            line("Legend: SNAPSHOT = periodic state.  ANOMALY = an auto-detected problem.  EVENT = a notable moment.");
            line("Diagnostics file: " + file.toAbsolutePath());
            SapienceMod.LOGGER.info("Sapience diagnostics -> {}", file.toAbsolutePath());

            // Continuous per-villager behaviour trace (CSV) — captured alongside diagnostics when enabled.
            behaviorEnabled = !explicitRequest && behaviorRequested();
            if (behaviorEnabled) try {
                behaviorFile = dir.resolve("behavior-" + stamp + ".csv");
                behaviorWriter = Files.newBufferedWriter(behaviorFile, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                String header = "tick,name,role,x,y,z,yaw,pitch,moved,spd,nav,sprint,sneak,state,goal,emotion,emoInt,mood,griefStage,health,hunger,rest,social,safety,comfort,purpose,curiosity,stress,morale,grudges,vendettas,dispPlayer,follow,combat,combatTicks,weighing,id";
                behaviorWriter.write(header);
                behaviorWriter.newLine();
                // The header counts toward the 64 MiB cap and as one pending row for
                // flushBehavior.
                behaviorBytesWritten = utf8LineBytes(header);
                dirtyBehaviorLines = 1;
                line("Full telemetry -> " + behaviorFile.toAbsolutePath());
            } catch (Throwable be) { behaviorWriter = null; /* degrade to diagnostics-only */ }
        } catch (Throwable t) {
            // Any failure while creating the directory, pruning or opening the log latches failed.
            // From then on tick, event and the other hooks stop recording until startSession runs
            // again.
            failed = true;
            SapienceMod.LOGGER.warn("Sapience diagnostics disabled (IO): {}", t.toString());
        }
    }

    /** Preserve a bounded number of recent diagnostic artifacts AND hard-cap their combined size. */
    static void pruneDiagnosticFiles(Path dir, String prefix, int keepCount, long byteBudget) throws IOException {
        // A null argument or a missing directory returns without deleting anything. Only regular
        // files whose name starts with the prefix are considered.
        if (dir == null || prefix == null || !Files.isDirectory(dir)) return;
        List<Path> files;
        try (Stream<Path> stream = Files.list(dir)) {
            files = stream
                .filter(Files::isRegularFile)
                .filter(path -> path.getFileName().toString().startsWith(prefix))
                .sorted((first, second) -> {
                    try {
                        // Comparing second to first sorts newest modification time first. An
                        // unreadable time falls through to the name comparison.
                        int c = Files.getLastModifiedTime(second).compareTo(Files.getLastModifiedTime(first));
                        if (c != 0) return c;
                    } catch (IOException ignored) {
                    }
                    // Names built by startSession embed a yyyyMMdd-HHmmss-SSS stamp, so reverse
                    // name order is also newest first for those files.
                    return second.getFileName().toString().compareTo(first.getFileName().toString());
                })
                .toList();
        }

        // Walking newest first, a file is kept while fewer than keepCount are kept and its size
        // fits in what remains of the budget. Example with keepCount 9 and a 96 MiB budget: files
        // of 40, 40 and 30 MiB keep the first two (80 MiB), and the third is deleted because 30 >
        // 16.
        long keptBytes = 0L;
        int kept = 0;
        for (Path p : files) {
            long size;
            try {
                size = Files.size(p);
            } catch (IOException e) {
                // A file whose size cannot be read is deleted rather than counted toward the
                // budget.
                Files.deleteIfExists(p);
                continue;
            }
            // Math.max turns a negative keepCount into zero, which deletes every file. The
            // remaining-budget subtraction avoids overflowing a running sum. After a large file is
            // deleted, a smaller later one can still be kept.
            if (kept >= Math.max(0, keepCount) || size > byteBudget - keptBytes) {
                Files.deleteIfExists(p);
            } else {
                kept++;
                keptBytes += size;
            }
        }
    }

    public void close() {
        // Runs before the log summary so the CSV gets its per-villager roll-up. It also closes and
        // nulls behaviorWriter.
        behaviorSummary();   // flush per-villager totals into the CSV before closing
        if (writer != null) {
            try {
                // Integer division, so a session of 119 seconds reports 1 min.
                long mins = (System.currentTimeMillis() - sessionStartMs) / 60000L;
                line("===== SESSION SUMMARY =====");
                line("  duration ~" + mins + " min, snapshots " + snapshotCount);
                line("  anomalies: " + (anomalyCounts.isEmpty() ? "none" : anomalyCounts.toString()));
                line("  events: " + (eventCounts.isEmpty() ? "none" : eventCounts.toString()));
                line("  performance: ticks=" + sessionTicks
                    + " max=" + String.format("%.1f", sessionTickMaxNanos / 1_000_000.0) + "ms"
                    + " over250ms=" + sessionTicksOver250Ms
                    + " over1000ms=" + sessionTicksOver1000Ms);
                line("  exceptions: " + exceptionCount
                    + (seenExceptions.isEmpty() ? "" : " (" + seenExceptions.size() + " distinct)"));
                // The verdict combines the MASS_DEATH anomaly key, the DEATH event count and the
                // cumulative violent-death count gathered over the session.
                line("  VERDICT: " + sessionVerdict(exceptionCount, anomalyCounts.containsKey("MASS_DEATH"),
                    eventCounts.getOrDefault("DEATH", 0), violentDeathCount));
                line("=== session end ===");
                writer.flush();
                writer.close();
            } catch (Throwable ignored) { }
        }
        // Resetting opened lets the next tick or on-request call start a fresh session file. With
        // no session open, close only does this reset and the behavior roll-up.
        writer = null; opened = false; behaviorEnabled = false;   // behaviorWriter closed by behaviorSummary()
    }

    // ── periodic tick driver ────────────────────────────────────────────────────────────────

    public void tick(MinecraftServer server) {
        // Returns without touching files when capture is off, so turning the options off stops
        // recording without closing an open session.
        if (failed || !captureRequested()) return;
        if (!opened) startSession();          // lazy — the file only appears once there's something to note
        // startSession can fail and leave opened false, hence the second check.
        if (!opened) return;
        class_3218 ow = server.method_30002();
        if (ow == null) return;
        // This world tick value drives all three cadences below through the modulo tests.
        long t = ow.method_8510();
        // Process each world tick at most once.
        if (!shouldProcessWorldTick(lastProcessedWorldTick, t)) return;
        // Guards against tick being called twice with the same world tick value, which would
        // double every scan counter.
        lastProcessedWorldTick = t;
        // Each scan adds SCAN_INTERVAL to the Track counters, so they assume exactly one scan per
        // 20 world ticks.
        if (t % SCAN_INTERVAL == 0) scanAnomalies();
        if (t % SNAPSHOT_INTERVAL == 0) {
            snapshot("SNAPSHOT");
            // Periodic heartbeat so the file records stints even when anomalies/events are quiet
        }
        // Full-behaviour trace: every BEHAVIOR_INTERVAL ticks, sample every live villager (CSV).
        if (behaviorEnabled && behaviorWriter != null && t % BEHAVIOR_INTERVAL == 0) behaviorSample(ow, t);
    }

    // ── anomaly scan (the silent-problem detector) ──────────────────────────────────────────

    private void scanAnomalies() {
        // Collects the UUIDs seen in this scan, so tracks and the behavior maps can be pruned to
        // them at the end.
        Set<UUID> alive = new HashSet<>();
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            // Villagers that are null or fail the method_5805 check are skipped, and so lose their
            // Track at the end of the scan.
            if (v == null || !v.method_5805()) continue;
            UUID id = v.method_5667();
            alive.add(id);
            // A new Track starts with every counter at zero and lastPos null, so STUCK cannot
            // accumulate on a villager's first scan.
            Track tr = tracks.computeIfAbsent(id, k -> new Track());

            boolean moving = !v.method_5942().method_6357();
            class_2338 pos = v.method_24515();
            String state = safe(b.getCurrentState());
            float hunger = b.getNeedSystem().getSatisfaction(NeedType.HUNGER);
            float rest = b.getNeedSystem().getSatisfaction(NeedType.REST);
            boolean hasFood = b.getInventory().countFood() > 0;
            boolean inWater = v.method_5799();
            String role = VillageManager.getInstance().getRole(id).name();
            // Unnamed villagers fall back to the first 8 characters of their UUID string.
            String name = b.getVillagerName() != null ? b.getVillagerName() : id.toString().substring(0, 8);
            String where = "@" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();

            // STUCK: navigation active, not engaged, and the block position has not changed.
            if (shouldTrackNavigationStall(moving, b.isActuallyEngaged())
                    && pos.equals(tr.lastPos)) {
                // Counts only while the block position equals the one from the previous scan. A
                // block change, a stop in navigation or the villager becoming engaged resets both
                // counter and latch. Example: 5 still scans make 100 ticks and log STUCK once.
                tr.stillTicks += SCAN_INTERVAL;
                if (tr.stillTicks >= STUCK_TICKS && !tr.fStuck) {
                    anomaly("STUCK", name, role, state, where, "pathing but not moving for " + tr.stillTicks + "t (obstacle / unreachable target)");
                    tr.fStuck = true;
                }
            } else { tr.stillTicks = 0; tr.fStuck = false; }
            // Updated after the comparison, so the next scan compares against this one.
            tr.lastPos = pos;

            // STUCK_IN_WATER: in water for longer than WATER_TICKS while also stuck.
            if (inWater) {
                // STUCK_IN_WATER reads stillTicks, so it must come after the STUCK block has
                // updated that counter in this scan.
                tr.waterTicks += SCAN_INTERVAL;
                if (shouldFlagWaterStuck(tr.waterTicks, tr.stillTicks) && !tr.fWater) {
                    anomaly("STUCK_IN_WATER", name, role, state, where, "in water " + tr.waterTicks + "t with no pathing headway");
                    tr.fWater = true;
                }
            } else { tr.waterTicks = 0; tr.fWater = false; }

            // STARVING_WITH_FOOD: starving yet holding food (exempt mid-combat)
            boolean foodIsActionable = hasFood && !b.getCombatSystem().isInCombat();
            // Being in combat makes food not actionable, which resets the counter. Example: hunger
            // at 0.05 with food for 15 scans reaches 300 ticks and logs once.
            if (shouldTrackStarvingWithFood(hunger, foodIsActionable)) {
                tr.starveFoodTicks += SCAN_INTERVAL;
                if (tr.starveFoodTicks >= STARVE_FOOD_TICKS && !tr.fStarveFood) {
                    anomaly("STARVING_WITH_FOOD", name, role, state, where,
                        "hunger " + pct(hunger) + "% but carrying food " + tr.starveFoodTicks + "t");
                    tr.fStarveFood = true;
                }
            } else { tr.starveFoodTicks = 0; tr.fStarveFood = false; }

            // NEED_PINNED: food OR rest pinned at zero for NEED_PINNED_TICKS.
            boolean pinned = hunger <= 0.001f || rest <= 0.001f;
            // The 0.001 tolerance treats near-zero satisfaction as pinned. Either need alone is
            // enough to count.
            if (pinned) {
                tr.needPinnedTicks += SCAN_INTERVAL;
                if (tr.needPinnedTicks >= NEED_PINNED_TICKS && !tr.fNeedPinned) {
                    anomaly("NEED_PINNED", name, role, state, where,
                        "food " + pct(hunger) + "% rest " + pct(rest) + "% pinned for " + tr.needPinnedTicks + "t");
                    tr.fNeedPinned = true;
                }
            } else { tr.needPinnedTicks = 0; tr.fNeedPinned = false; }

            // IN_VOID
            if (pos.method_10264() < VOID_Y) {
                // Logged once per descent. Returning to Y -65 or above clears the latch.
                if (!tr.fVoid) { anomaly("IN_VOID", name, role, state, where, "below Y=" + VOID_Y); tr.fVoid = true; }
            } else { tr.fVoid = false; }

            // WORK_STALL — the same unengaged labour goal type held during work hours
            int dayTime = v.method_37908() != null ? (int) (v.method_37908().method_8532() % 24000) : 0;
            // dayTime is the world value modulo 24000, and the window 2000 to 10000 is inclusive
            // at both ends. A null world gives 0, which is outside the window, so no stall is
            // counted.
            boolean workHours = dayTime >= 2000 && dayTime <= 10000;  // ~08:00-16:00: routines should be running
            Goal goal = b.getCurrentGoal();
            Goal.Type goalType = goal != null ? goal.getType() : null;
            // Flight, shelter seeking and going home count as recovery intent, which blocks the
            // safety-based route to attrition recovery below.
            boolean recoveryIntent = goalType == Goal.Type.FLEE_DANGER || goalType == Goal.Type.SEEK_SHELTER
                || goalType == Goal.Type.GO_HOME;
            // Leaving flight, or fighting, ends the flee contact chain.
            if (goalType != Goal.Type.FLEE_DANGER || b.getCombatSystem().isInCombat()) {
                // Clears both hit chains but not unresolvedFleeAttritionHits, which needs health
                // or safety recovery.
                clearFleeContactChain(tr);
            }
            float maxHealth = v.method_6063();
            // A non-positive max health gives a ratio of 0, which can never count as recovered
            // through health.
            float healthRatio = maxHealth > 0.0F ? v.method_6032() / maxHealth : 0.0F;
            // Example: 14 of 20 health is 0.70, above 0.60, so the attrition counter resets even
            // while the villager is still fleeing.
            if (fleeAttritionRecovered(healthRatio, b.getNeedSystem().getSatisfaction(NeedType.SAFETY),
                    recoveryIntent, b.getCombatSystem().isInCombat())) {
                tr.unresolvedFleeAttritionHits = 0;
            }
            boolean unengagedLabor = isUnengagedLaborGoal(goalType, b.isActuallyEngaged());
            if (state.equals(tr.lastState)) tr.sameStateTicks += SCAN_INTERVAL; else tr.sameStateTicks = 0;
            tr.lastState = state;
            // The goal type must match the previous scan's unengaged labour goal. Switching
            // between two labour goals, or a single engaged scan, restarts the count. The first
            // scan of a goal only primes lastWorkGoal.
            if (workHours && unengagedLabor && goalType == tr.lastWorkGoal) {
                tr.workStallTicks += SCAN_INTERVAL;
                if (tr.workStallTicks >= WORKSTALL_TICKS && !tr.fWorkStall) {
                    anomaly("WORK_STALL", name, role, state, where, goalType + " intent '" + state
                        + "' with no execution for " + tr.workStallTicks + "t during work hours");
                    tr.fWorkStall = true;
                }
            } else { tr.workStallTicks = 0; tr.fWorkStall = false; }
            // Set after the check so the next scan compares against this one. A null outside
            // labour makes the next scan take the resetting branch.
            tr.lastWorkGoal = unengagedLabor ? goalType : null;

            // COMBAT_STUCK — in combat for an extreme duration
            if (b.getCombatSystem().isInCombat()) {
                tr.combatStuckTicks += SCAN_INTERVAL;
                // Strict greater-than, so 56 combat scans (1120 ticks) raise the first
                // COMBAT_STUCK.
                if (tr.combatStuckTicks > COMBAT_STUCK_TICKS && !tr.fCombatStuck) {
                    anomaly("COMBAT_STUCK", name, role, state, where, "in combat " + tr.combatStuckTicks + "t without resolving it");
                    tr.fCombatStuck = true;
                }
            } else { tr.combatStuckTicks = 0; tr.fCombatStuck = false; }
        }
        // Runs after the loop, so a villager missing from a single scan comes back with fresh
        // counters.
        tracks.keySet().retainAll(alive); // drop tracks for despawned/dead
        // Keep the per-villager behaviour maps bounded to live villagers too.
        behLastPos.keySet().retainAll(alive);
        // Pruning the behavior maps here also removes departed villagers from the end-of-session
        // CSV summary.
        behAccum.keySet().retainAll(alive);
        behStateTime.keySet().retainAll(alive);
        behName.keySet().retainAll(alive);
    }

    /**
     * Any change in value, forward or backward, counts as a new tick. Only a repeat of the same
     * value is skipped.
     */
    static boolean shouldProcessWorldTick(long lastProcessed, long current) {
        return lastProcessed != current;
    }

    static int nextUninterruptedFleeHitCount(int currentHits,
                                             boolean sameAttacker,
                                             boolean fleeingBefore,
                                             boolean fleeingAfter,
                                             boolean directHostileMelee) {
        // Same-attacker chain step. It continues only when the same attacker hits a villager that
        // was already fleeing and already has a count; any other qualifying hit restarts at 1.
        // Example: one attacker's consecutive hits give 1, 2, 3, then 4, 4.
        if (!directHostileMelee || !fleeingAfter) {
            // A non-direct hit, or a hit that did not leave the villager fleeing, breaks the sequence.
            return 0;
        }
        // Capped at four: reaching three already determines the anomaly.
        return (sameAttacker && fleeingBefore && currentHits > 0)
            ? Math.min(4, currentHits + 1)
            : 1;
    }

    /**
     * Direct-melee hit count during flight from any attacker, continued while the contact stays local.
     */
    static int nextUninterruptedFleeMeleeHitCount(int currentHits,
                                                  boolean fleeingBefore,
                                                  boolean fleeingAfter,
                                                  boolean directHostileMelee,
                                                  boolean localContactContinuation) {
        // Unlike the same-attacker step, the attacker may change as long as
        // localContactContinuation holds. Capped at 4 the same way.
        if (!directHostileMelee || !fleeingAfter) return 0;
        return (fleeingBefore && currentHits > 0 && localContactContinuation)
            ? Math.min(4, currentHits + 1)
            : 1;
    }

    /**
     * Direct-melee hits taken while fleeing, cumulative over catches and attackers until the villager
     * recovers (see {@link #fleeAttritionRecovered}). Capped at four.
     */
    static int nextUnresolvedFleeAttritionHitCount(int currentHits, boolean fleeingAfter, boolean directHostileMelee) {
        // A non-qualifying hit leaves the count unchanged, with negatives clamped to 0, instead of
        // resetting it. Example: qualifying hits give 0 → 1 → 2 → 3 → 4 → 4.
        if (!directHostileMelee || !fleeingAfter) return Math.max(0, currentHits);
        return Math.min(4, Math.max(0, currentHits) + 1);
    }

    static boolean fleeAttritionRecovered(float healthRatio,
                                          float safetySatisfaction,
                                          boolean recoveryIntent,
                                          boolean inCombat) {
        // Non-finite inputs never count as recovered. Otherwise health above 60% is enough;
        // failing that, the villager needs no recovery goal, no combat and safety of at least
        // 0.35.
        return Float.isFinite(healthRatio)
            && Float.isFinite(safetySatisfaction)
            && (healthRatio > 0.60F || (!recoveryIntent && !inCombat && safetySatisfaction >= 0.35F));
    }

    /**
     * A damaging fall (at least one point) taken while fleeing along a surface-exit route.
     */
    public static boolean isSurfaceExitFall(boolean fleeingAtImpact, boolean surfaceExitAtImpact, float amount) {
        // NaN and infinite amounts are rejected, and fall damage below 1.0 does not count.
        return fleeingAtImpact && surfaceExitAtImpact && Float.isFinite(amount) && amount >= 1.0F;
    }

    // ── notable events + immediate crash capture ────────────────────────────────────────────

    public void event(String category, class_1646 v, String detail) {
        // Counters update even when the file is not open, but the line is written only while it
        // is.
        if (failed || !captureRequested()) return;
        eventCounts.merge(category, 1, Integer::sum);
        // Besides the burst detector, violent deaths are counted cumulatively so spaced-out losses
        // are still reported.
        if ("DEATH".equals(category)) {
            // Every death feeds the 10 s burst window, whatever its cause.
            checkMassDeath();
            // Pre-increment compared with == 4 fires once. If the file is closed at that moment no
            // anomaly is recorded, although later violent deaths still count toward the verdict.
            if (isViolentDeathDetail(detail) && ++violentDeathCount == 4) {
                if (opened) {
                    anomalyCounts.merge("SUSTAINED_VIOLENT_LOSS", 1, Integer::sum);
                    line("ANOMALY SUSTAINED_VIOLENT_LOSS :: 4 villagers have been killed this session; the losses are cumulative even when spaced beyond the 10s burst window");
                    flush();
                }
            }
        }
        if (!opened) return;
        String where = v != null ? " @" + v.method_31477() + "," + v.method_31478() + "," + v.method_31479() : "";
        line("EVENT " + category + (v != null ? " " + entName(v) : "") + where + (detail != null ? " :: " + detail : ""));
        flush();
    }
    public void event(String category, String detail) { event(category, null, detail); }

    /** One condensed RALLY record carrying every aggregate needed to explain a callout. */
    public void rally(class_1646 victim, int alliesInRange, int defenders, Map<String, Integer> reasons) {
        if (failed || !captureRequested()) return;
        // The category depends on whether any defender answered, so the summary separates defended
        // and undefended rallies.
        eventCounts.merge(defenders > 0 ? "RALLY_DEFENDED" : "RALLY_NO_DEFENDERS", 1, Integer::sum);
        if (!opened) return;
        // Callers must pass a non-null victim, since there is no null check here as there is in
        // event and hazard.
        line("RALLY " + entName(victim)
            + " @" + victim.method_31477() + "," + victim.method_31478() + "," + victim.method_31479()
            + " :: alliesInRange=" + alliesInRange
            + " defenders=" + defenders
            + " reasons=" + reasons);
        flush();
    }

    /** Environmental damage to a villager (counted, and logged while the session file is open). */
    public void hazard(class_1646 v, String source, float amount) {
        if (failed || !captureRequested()) return;
        eventCounts.merge("HAZARD", 1, Integer::sum);
        if (!opened) return;
        line("EVENT HAZARD " + (v != null ? entName(v) : "?") + " :: " + source + " "
            + String.format("%.1f", amount) + (v != null ? " @" + v.method_31477() + "," + v.method_31478() + "," + v.method_31479() : ""));
        flush();
    }

    /** Record an AI-tick crash class. De-duplicated per (where,class) so a recurring crash is logged
     *  + stack-traced ONCE and then summarized — never spammed. Also surfaces to the console once,
     *  so a crash is never silent. */
    public void exception(String where, Throwable t) {
        // The key uses the simple class name, so exceptions at the same site whose classes share a
        // simple name count as one entry.
        String key = where + "|" + t.getClass().getSimpleName();
        boolean firstTime = seenExceptions.add(key);
        // De-duplication and the console warning happen before the capture check, so each distinct
        // crash reaches the console once even with diagnostics off.
        if (firstTime) SapienceMod.LOGGER.warn("Sapience AI exception in {} :: {}: {}", where, t.getClass().getName(), t.getMessage());
        if (failed || !captureRequested()) return;
        // Every occurrence counts, repeats included, so the summary total can exceed the distinct
        // count.
        exceptionCount++;
        // Opening the session here resets the counters and the seen set. firstTime was computed
        // earlier, so the exception that opened the file is still written in full.
        if (!opened) startSession();
        if (!opened) return;
        if (!firstTime) return;   // seen already - counted in summary, no re-spam
        line("EXCEPTION in " + where + " :: " + t.getClass().getName() + ": " + t.getMessage());
        StackTraceElement[] st = t.getStackTrace();
        // Only the top six stack frames are written.
        for (int i = 0; i < Math.min(6, st.length); i++) line("    at " + st[i]);
        // Flushed at once rather than batched, so the trace reaches disk immediately.
        flushNow();
    }

    /** 4+ deaths within 10s = mass death. The window is cleared after logging, so a sustained
     *  massacre logs one anomaly per burst. */
    private void checkMassDeath() {
        // Uses wall-clock time, so the 10 s window does not depend on the tick rate.
        long now = System.currentTimeMillis();
        recentDeaths.addLast(now);
        while (!recentDeaths.isEmpty() && now - recentDeaths.peekFirst() > 10_000) recentDeaths.pollFirst();
        // Deaths older than 10,000 ms are dropped first. Example: deaths at 0, 3, 7 and 9 s log
        // one MASS_DEATH and empty the deque, so a fifth death at 11 s starts a new window of one.
        // With the file closed, the deque is not cleared.
        if (recentDeaths.size() >= 4 && opened) {
            anomalyCounts.merge("MASS_DEATH", 1, Integer::sum);
            line("ANOMALY MASS_DEATH :: " + recentDeaths.size() + " villagers died within 10s; investigate (raid? drowning? fall?)");
            flush();
            recentDeaths.clear();
        }
    }

    /** A death whose detail names a mob, player or villager killer. */
    static boolean isViolentDeathDetail(String detail) {
        // A null detail, or any other killer label, counts as non-violent.
        return detail != null && (detail.contains("killer=MOB")
            || detail.contains("killer=PLAYER") || detail.contains("killer=VILLAGER"));
    }

    /** One auditable close-out decision for the session summary. */
    static String sessionVerdict(int exceptions, boolean burstMassDeath, int deaths, int violentDeaths) {
        // Checked in priority order: exceptions, a mass-death burst, four or more violent deaths,
        // any death, then a clean session; only the first match is reported. Example: no
        // exceptions, no burst, 3 violent deaths among 5 gives "no crashes; 5 villager deaths
        // recorded".
        if (exceptions > 0) {
            return "ISSUES FOUND: " + exceptions + " AI exception(s); see above";
        }
        if (burstMassDeath) {
            return "ISSUES FOUND: a mass-death burst was recorded; see above";
        }
        if (violentDeaths >= 4) {
            return "ISSUES FOUND: sustained violent loss: " + violentDeaths
                + " villagers killed this session";
        }
        if (deaths > 0) {
            return "no crashes; " + deaths + (deaths == 1 ? " villager death" : " villager deaths")
                + " recorded; review the listed causes";
        }
        return "no crashes or recorded villager deaths this session";
    }

    public Path getFile() { return file; }

    // ── snapshots ────────────────────────────────────────────────────────────────────────────

    public void snapshot(String tag) {
        if (failed || !opened) return;
        // fullReport also calls this with the tag REPORT. Only SNAPSHOT tags increment the count
        // shown in the summary.
        if ("SNAPSHOT".equals(tag)) snapshotCount++;
        Collection<VillagerBrain> brains = SmartVillagerManager.getInstance().getAllBrains();
        Map<String, Integer> doing = new TreeMap<>();
        Map<String, Integer> roles = new TreeMap<>();
        // The sums are divided by the live count n, so an empty population is written on its own
        // line and never divides by zero.
        float sumF = 0, sumR = 0, sumS = 0; int n = 0, beliefs = 0, posBeliefs = 0, grudges = 0, vendettas = 0;
        for (VillagerBrain b : brains) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            n++;
            doing.merge(safe(b.getCurrentState()), 1, Integer::sum);
            roles.merge(cap(VillageManager.getInstance().getRole(v.method_5667()).name()), 1, Integer::sum);
            sumF += b.getNeedSystem().getSatisfaction(NeedType.HUNGER);
            sumR += b.getNeedSystem().getSatisfaction(NeedType.REST);
            sumS += b.getNeedSystem().getSatisfaction(NeedType.SOCIAL);
            // beliefs sums knowledge entries over all live villagers. The printed gossip average
            // is beliefs divided by n.
            beliefs += b.getKnowledge().beliefCount();
            posBeliefs += b.getKnowledge().positiveBeliefCount();
            // Persistent grudges and tracked vendettas.
            grudges += b.getPsychologySystem().getActiveGrudgeCount();
            vendettas += b.getPsychologySystem().getVendettaCount();
        }
        if (n == 0) { line(tag + " pop=0 mobTicks=" + mobTicks); return; }
        // Example: four villagers with hunger 0.5, 0.6, 0.7 and 0.8 give avgFood 65%.
        line(tag + " pop=" + n + " villages=" + VillageManager.getInstance().getVillageCount()
            + " avgFood=" + pct(sumF / n) + "% avgRest=" + pct(sumR / n) + "% avgSocial=" + pct(sumS / n) + "%"
            + " beliefs=" + beliefs + " posBeliefs=" + posBeliefs
            + " (gossip avg " + String.format("%.1f", (float) beliefs / n) + "/villager)"
            + " grudges=" + grudges + " vendettas=" + vendettas
            + " digDownBlocks=" + digDownBlocks
            + " mobTicks=" + mobTicks
            + " tickP99=" + String.format("%.1f", tickP99Ms()) + "ms"
            + " tickMax=" + String.format("%.1f", tickMaxMs()) + "ms"
            + " perfWindowTicks=" + performanceWindowTicks
            + " perfWindowTicksOver250=" + performanceWindowTicksOver250Ms
            + " perfWindowTicksOver1000=" + performanceWindowTicksOver1000Ms
            + " sessionTickMax=" + String.format("%.1f", sessionTickMaxNanos / 1_000_000.0) + "ms"
            + " sessionTicksOver250=" + sessionTicksOver250Ms
            + " sessionTicksOver1000=" + sessionTicksOver1000Ms);
        line("   doing: " + doing);
        line("   roles: " + roles);
        // Batched, so a snapshot may stay buffered until the line or time threshold is met.
        flush();
    }

    /**
     * Ignored while no file is open, so digs before the lazy open are not counted.
     */
    public void noteDigDown() { if (!failed && opened) digDownBlocks++; }
    /**
     * Counted whatever the session state. startSession zeroes it.
     */
    public void noteMobTick() { mobTicks++; }

    /**
     * Records the duration of one completed server tick. The ring holds recent ticks for p99/max;
     * the window and session counters track the current measurement and the whole session.
     */
    public void noteTickNanos(long nanos) {
        // Negative durations are clamped to 0 before they reach the ring and the counters.
        long safeNanos = Math.max(0L, nanos);
        tickNanos[tickRingIdx] = safeNanos;
        // Wraps at 200 and overwrites the oldest duration. The count stops growing at 200.
        tickRingIdx = (tickRingIdx + 1) % TICK_RING;
        if (tickRingCount < TICK_RING) tickRingCount++;
        performanceWindowTicks++;
        sessionTicks++;
        sessionTickMaxNanos = Math.max(sessionTickMaxNanos, safeNanos);
        // A 1.2 s tick counts toward both the 250 ms and the 1000 ms counters.
        if (isSeverePlayerVisibleTick(safeNanos)) {
            performanceWindowTicksOver250Ms++;
            sessionTicksOver250Ms++;
        }
        if (isMultiSecondFreezeTick(safeNanos)) {
            performanceWindowTicksOver1000Ms++;
            sessionTicksOver1000Ms++;
        }
    }

    /** Times a tick from markTickStart to noteTickEnd (ignored until a start has been marked). */
    public void markTickStart() { tickStartNanos = System.nanoTime(); }
    /**
     * Always measures from the latest mark, so a second end without a new start measures from the
     * same mark again.
     */
    public void noteTickEnd() { if (tickStartNanos != 0L) noteTickNanos(System.nanoTime() - tickStartNanos); }

    /** Nearest-rank percentile of the tick ring (0 until the first tick completes). */
    private long sortedPercentileNanos(double q) {
        if (tickRingCount == 0) return 0L;
        // Copies only the filled slots, so empty slots never take part before the ring fills.
        long[] sorted = Arrays.copyOf(tickNanos, tickRingCount);
        Arrays.sort(sorted);
        // Nearest-rank index ceil(q × n) − 1, clamped into range. Example: with 50 samples, p99
        // gives ceil(49.5) − 1 = 49, which is the maximum.
        int idx = (int) Math.ceil(q * sorted.length) - 1;
        if (idx < 0) idx = 0;
        if (idx >= sorted.length) idx = sorted.length - 1;
        return sorted[idx];
    }

    /** p99 of recent tick wall times, in milliseconds (for the SNAPSHOT line) */
    public double tickP99Ms() {
        return sortedPercentileNanos(0.99) / 1_000_000.0;
    }

    public double tickMaxMs() {
        // q of 1.0 selects the last sorted element, the maximum of the recent ring rather than of
        // the whole session.
        return sortedPercentileNanos(1.0) / 1_000_000.0;
    }

    /** Ticks of 250 ms or more count as player-visible. */
    public static boolean isSeverePlayerVisibleTick(long nanos) {
        return nanos >= 250_000_000L;
    }

    public static boolean isMultiSecondFreezeTick(long nanos) {
        return nanos >= 1_000_000_000L;
    }

    /**
     * Leak/accumulation probe: logs the brain, claim and speech-bubble counts, the summed
     * per-villager map sizes and heap usage after a GC hint. Returns false when storage failed.
     */
    public boolean leakCheck() {
        // Opens an explicit session if none is open, so the probe works even with every capture
        // option off.
        if (!opened) startSession(true);
        if (failed || !opened) return false;
        SmartVillagerManager mgr = SmartVillagerManager.getInstance();
        int brains = mgr.getActiveBrainCount();
        int claims = TaskClaimRegistry.get().size();
        int bubbles = SpeechBubbles.count();
        long maps = 0;
        for (VillagerBrain b : mgr.getAllBrains())
            if (b.getVillager() != null && b.getVillager().method_5805()) {
                maps += b.getKnowledge().beliefCount();
                maps += b.getPsychologySystem().getActiveGrudgeCount();
                maps += b.getPsychologySystem().getVendettaCount();
            }
        Runtime rt = Runtime.getRuntime();
        System.gc();   // hint only
        // Used heap is the runtime's total memory minus its free memory, read after the GC request
        // and reported in whole MiB.
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long maxMb = rt.maxMemory() / (1024 * 1024);
        line("LEAKCHECK brains=" + brains + " claims=" + claims + " bubbles=" + bubbles
            + " maps=" + maps + " heapUsedMb=" + usedMb + " heapMaxMb=" + maxMb);
        flushNow();
        // line and flushNow can latch failed on an IO error, so the result reflects whether this
        // write went through.
        return !failed;
    }

    // ── full-behaviour trace (continuous per-villager telemetry, ~2/sec) ────────────────────

    private void behaviorSample(class_3218 ow, long tick) {
        // For the sapience.vh.world property, only its presence is checked, not its value.
        List<class_3222> players = ow.method_18456();
        // In the rendered harness world, sample only while a player is present.
        if (!shouldSampleBehavior(System.getProperty("sapience.vh.world") != null, !players.isEmpty())) return;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (!players.isEmpty()) {   // sample villagers within ~80 blocks of any player (priority LOD)
                boolean near = false;
                // 6400 is 80 squared, so method_5858 is compared as a squared distance. Villagers
                // out of range of every player are skipped; with no players at all, every villager
                // is sampled.
                for (class_3222 p : players) if (p.method_5858(v) < 6400.0) { near = true; break; }
                if (!near) continue;
            }
            UUID id = v.method_5667();
            class_243 p = v.method_19538();
            // put returns the previous position, so a villager's first sample records 0 blocks
            // moved.
            class_243 last = behLastPos.put(id, p);
            double moved = last != null ? p.method_1022(last) : 0.0;   // blocks moved since last sample
            String state = safe(b.getCurrentState());
            String name = b.getVillagerName() != null ? b.getVillagerName() : id.toString().substring(0, 8);
            behName.put(id, name);
            // Only villagers that pass the range check accumulate, so the summary covers just
            // those.
            double[] acc = behAccum.computeIfAbsent(id, k -> new double[2]);
            acc[0] += moved; acc[1] += 1;
            behStateTime.computeIfAbsent(id, k -> new TreeMap<>()).merge(state, 1, Integer::sum);

            NeedSystem need = b.getNeedSystem();
            EmotionState emo = b.getEmotionState();
            PsychologySystem psy = b.getPsychologySystem();
            Emotion dom = emo.getDominantEmotion();
            Emotion domMood = emo.getDominantMood();
            Goal goal = b.getCurrentGoal();
            String role = VillageManager.getInstance().getRole(id).name();
            // nearest-player relationship
            String dispPlayer = "-";
            // Keeps the closest player. dispPlayer shows that player's disposition, 0 when no
            // relationship exists, and "-" when there are no players.
            double bestSq = Double.MAX_VALUE;
            for (class_3222 pl : players) {
                double d = pl.method_5858(v);
                if (d < bestSq) {
                    bestSq = d;
                    Relationship rel = b.getSocialNetwork().get(pl.method_5667());
                    dispPlayer = rel != null ? fmt(rel.getOverallDisposition()) : "0";
                }
            }
            List<String> sc = b.getLastGoalScores();
            // Commas would split CSV columns, so the scores are joined with ";" and any commas
            // inside them become spaces.
            String weighing = (sc == null || sc.isEmpty()) ? "-" : String.join(";", sc).replace(",", " ");
            // The column order must match the header written in startSession, so adding a field
            // means changing both places.
            String row = tick + "," + name + "," + role
                + "," + fmt(p.field_1352) + "," + fmt(p.field_1351) + "," + fmt(p.field_1350)   // x,y,z
                + "," + fmt(v.method_36454()) + "," + fmt(v.method_36455())                      // yaw,pitch
                + "," + fmt(moved) + "," + fmt(moved / BEHAVIOR_INTERVAL)                        // moved, spd(b/t)
                + "," + (v.method_5942().method_6357() ? "idle" : "move")                     // navState
                + "," + (v.method_5624() ? 1 : 0) + "," + (v.method_5715() ? 1 : 0)           // sprint,sneak
                + "," + state + "," + (goal != null ? goal.getType().name() : "-")
                + "," + (dom != null ? dom.name() : "-") + "," + (dom != null ? fmt(emo.getIntensity(dom)) : "0")
                + "," + (domMood != null ? domMood.name() : "-") + "," + psy.getGriefStage().name()
                + "," + fmt(v.method_6032())
                + "," + pct(need.getSatisfaction(NeedType.HUNGER)) + "," + pct(need.getSatisfaction(NeedType.REST))
                + "," + pct(need.getSatisfaction(NeedType.SOCIAL)) + "," + pct(need.getSatisfaction(NeedType.SAFETY))
                + "," + pct(need.getSatisfaction(NeedType.COMFORT)) + "," + pct(need.getSatisfaction(NeedType.PURPOSE))
                + "," + pct(need.getSatisfaction(NeedType.CURIOSITY))
                + "," + fmt(psy.getStress()) + "," + fmt(psy.getMorale()) + ","
                + psy.getActiveGrudgeCount() + "," + psy.getVendettaCount()
                + "," + dispPlayer
                + "," + (b.isFollowing() ? 1 : 0)
                + "," + (b.getCombatSystem().isInCombat() ? 1 : 0)
                + "," + b.getCombatSystem().getCombatTicks()
                + "," + weighing
                + "," + id.toString().substring(0, 8);
            // false means the cap was hit or the writer failed. The loop stops, and flushBehavior
            // then finds no writer.
            if (!writeBehaviorLine(row)) break;
        }
        // Writes out only after 128 pending rows or once a second has passed since the last flush.
        flushBehavior();
    }

    /** End-of-session roll-up: per-villager distance travelled + time-by-state (pace + idle detection). */
    private void behaviorSummary() {
        // Called from close. With tracing off, or after the cap or an IO error nulled the writer,
        // it does nothing.
        if (behaviorWriter == null) return;
        try {
            // writeBehaviorLine still enforces the 64 MiB cap, so the summary is cut short when
            // the file is nearly full.
            if (!writeBehaviorLine("")) return;
            if (!writeBehaviorLine("# ===== PER-VILLAGER BEHAVIOR SUMMARY (moved = blocks over the run; states = % of samples) =====")) return;
            List<UUID> ids = new ArrayList<>(behAccum.keySet());
            // Sorted by UUID so the summary order is stable between runs with the same villagers.
            Collections.sort(ids);
            for (UUID id : ids) {
                double[] a = behAccum.get(id);
                int samples = (int) a[1]; double moved = a[0];
                // Average blocks per tick is the total moved divided by samples × 10 ticks.
                // Example: 300 blocks over 100 samples gives 0.30 b/t.
                double avgSpd = samples > 0 ? moved / (samples * (double) BEHAVIOR_INTERVAL) : 0.0;
                Map<String, Integer> st = behStateTime.getOrDefault(id, Collections.emptyMap());
                // The total equals the number of samples recorded for that villager, so each share
                // is that state's fraction of samples. Example: 60 of 100 samples in one state
                // prints 60%.
                int total = st.values().stream().mapToInt(Integer::intValue).sum();
                StringBuilder sb = new StringBuilder();
                // The comparator subtracts counts to order them descending. The sort is stable, so
                // tied states keep TreeMap key order. Only the top five are listed.
                st.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).limit(5)
                    .forEach(en -> sb.append(en.getKey()).append(":")
                        .append(total > 0 ? Math.round(100f * en.getValue() / total) : 0).append("% "));
                if (!writeBehaviorLine("# " + behName.getOrDefault(id, "?") + " moved=" + fmt(moved)
                    + "b avgSpd=" + fmt(avgSpd) + "b/t samples=" + samples + " states=[" + sb.toString().trim() + "]")) break;
            }
            // The null check covers the case where writeBehaviorLine closed the writer at the cap
            // and the loop ended with break.
            if (behaviorWriter != null) { behaviorWriter.flush(); behaviorWriter.close(); }
        } catch (Throwable ignored) { }
        // Nulled on every path that reaches here, so a second close does not write a second
        // summary.
        behaviorWriter = null;
    }

    /**
     * Dump of every live villager's state, role, food/rest, navigation, water and position plus
     * its last goal weighing into the session file, on demand rather than on a timer.
     */
    public boolean fullReport() {
        // Opens an explicit session if none is open, so a report works with the capture options
        // off.
        if (!opened) startSession(true);
        if (failed || !opened) return false;
        line("----- FULL REPORT (on request) -----");
        // The REPORT tag does not count toward the snapshot total in the summary.
        snapshot("REPORT");
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            UUID id = v.method_5667();
            String name = b.getVillagerName() != null ? b.getVillagerName() : id.toString().substring(0, 8);
            line("   " + name
                + " | " + cap(VillageManager.getInstance().getRole(id).name())
                + " | " + safe(b.getCurrentState())
                + " | food " + pct(b.getNeedSystem().getSatisfaction(NeedType.HUNGER)) + "%"
                + " rest " + pct(b.getNeedSystem().getSatisfaction(NeedType.REST)) + "%"
                + " | nav " + (v.method_5942().method_6357() ? "idle" : "moving")
                + (v.method_5799() ? " | IN-WATER" : "")
                + " | @" + v.method_31477() + "," + v.method_31478() + "," + v.method_31479());
            List<String> sc = b.getLastGoalScores();
            if (sc != null && !sc.isEmpty()) {
                // Unlike the CSV, the weighing keeps its commas and is joined with " | ".
                line("        weighing: " + String.join(" | ", sc));
            }
        }
        // Flushed at once so the report is on disk when the call returns.
        flushNow();
        return !failed;   // false when storage failed before or during the report
    }

    /**
     * Stamps the session file with a marker note and takes a full report.
     */
    public void mark(String note) {
        // Opens an explicit session when needed, so the marker and report land in a file even with
        // capture off.
        if (!opened) startSession(true);
        if (failed || !opened) return;
        line(">>> PLAYER MARK: " + note);
        // fullReport flushes immediately, so the marker reaches disk together with the report.
        fullReport();
    }

    /** Whether diagnostics is (or will be) active. */
    public boolean enabled() { return !failed && captureRequested(); }
    /**
     * Reads the config and both system properties on every call, so changes take effect at the
     * next tick.
     */
    private static boolean captureRequested() {
        return captureRequested(SapienceConfig.get().enableDiagnostics,
            DevelopmentSettings.forceActive(), Boolean.getBoolean("sapience.behaviortrace"),
            Boolean.getBoolean("sapience.fulldiag"));
    }

    /**
     * The configured option alone enables only the log. The CSV needs force-active mode or one of
     * the two properties.
     */
    private static boolean behaviorRequested() {
        return DevelopmentSettings.forceActive()
            || Boolean.getBoolean("sapience.behaviortrace")
            || Boolean.getBoolean("sapience.fulldiag");
    }

    /**
     * Capture starts when any of the configured option, force-active mode, behavior trace or full
     * diagnostics is requested.
     */
    static boolean captureRequested(boolean configuredDiagnostics, boolean forceActive,
                                    boolean behaviorTrace, boolean fullDiagnostics) {
        return configuredDiagnostics || forceActive || behaviorTrace || fullDiagnostics;
    }

    /** Outside the rendered harness world always sample; inside it only with a player present. */
    static boolean shouldSampleBehavior(boolean renderedHarnessWorld, boolean playerPresent) {
        // Example: the harness world with no player gives false, while any other world gives true
        // whether or not players are online.
        return !renderedHarnessWorld || playerPresent;
    }

    /** Wading while moving is not flagged: the villager must also be stuck. */
    static boolean shouldFlagWaterStuck(int waterTicksAfterSample, int stillTicksAfterScan) {
        // Example: 9 scans in water make 180 ticks, above 160, but the flag also needs stillTicks
        // of at least 100, which is 5 still scans.
        return waterTicksAfterSample > WATER_TICKS
            && stillTicksAfterScan >= STUCK_TICKS;
    }

    /** Active navigation counts toward a stall only while the villager is not engaged. */
    static boolean shouldTrackNavigationStall(boolean navigationActive, boolean actuallyEngaged) {
        // Returns false when navigation is idle, which resets the STUCK counter in scanAnomalies.
        return navigationActive && !actuallyEngaged;
    }

    /** Hunger satisfaction below 10% while food can be eaten. */
    static boolean shouldTrackStarvingWithFood(float hungerSatisfaction, boolean foodIsActionable) {
        // Strictly below 0.10, so hunger at exactly 10% does not count.
        return hungerSatisfaction < 0.10f && foodIsActionable;
    }

    /**
     * A labour goal held while the villager is not actually engaged.
     */
    static boolean isUnengagedLaborGoal(Goal.Type goalType, boolean actuallyEngaged) {
        // Null goals and engaged villagers never count. Only the eight goal types listed below are
        // treated as labour.
        if (goalType == null || actuallyEngaged) return false;
        return switch (goalType) {
            case FARM, MINE, CHOP_WOOD, BUILD, GATHER_RESOURCES, WORK, CRAFT, PICK_UP_ITEMS -> true;
            default -> false;
        };
    }

    /**
     * On reaching the cap or an IO error, the writer is closed and tracing is disabled for the
     * rest of the session. Callers get false and must stop writing.
     */
    private boolean writeBehaviorLine(String row) {
        if (behaviorWriter == null) return false;
        try {
            long bytes = utf8LineBytes(row);
            // Leaves 256 bytes under the cap for the marker. 64 MiB is 67,108,864 bytes, so with
            // 67,108,500 written a 200-byte row passes 67,108,608 and ends the trace.
            if (behaviorBytesWritten + bytes > MAX_BEHAVIOR_CSV_BYTES - 256L) {
                behaviorWriter.write("# CSV_LIMIT_REACHED: further telemetry omitted (64 MiB session cap)");
                behaviorWriter.newLine();
                behaviorWriter.flush();
                behaviorWriter.close();
                behaviorWriter = null;
                behaviorEnabled = false;
                return false;
            }
            behaviorWriter.write(row);
            behaviorWriter.newLine();
            behaviorBytesWritten += bytes;
            dirtyBehaviorLines++;
            return true;
        } catch (IOException e) {
            try {
                behaviorWriter.close();
            } catch (IOException ignored) {
            }
            behaviorWriter = null;
            behaviorEnabled = false;
            return false;
        }
    }

    private void flushBehavior() {
        if (behaviorWriter == null || dirtyBehaviorLines == 0) return;
        long now = System.currentTimeMillis();
        // Waits until 128 rows are pending or 1000 ms have passed since the last behavior flush.
        if (dirtyBehaviorLines < FLUSH_LINE_BATCH * 4 && now - lastBehaviorFlushMs < FLUSH_MAX_DELAY_MS) return;
        try {
            behaviorWriter.flush();
            dirtyBehaviorLines = 0;
            lastBehaviorFlushMs = now;
        } catch (IOException e) {
            try {
                behaviorWriter.close();
            } catch (IOException ignored) {
            }
            // A flush failure also ends tracing for the session.
            behaviorWriter = null;
            behaviorEnabled = false;
        }
    }

    private static long utf8LineBytes(String s) {
        // Counts 2 bytes for every line break. Where newLine writes one byte, the running total
        // slightly overstates the file size.
        return (s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length) + 2L;
    }

    // ── anomaly bookkeeping ──────────────────────────────────────────────────────────────────

    /** Test/report read: occurrences of a given anomaly kind this session. */
    public int anomalyCount(String type) { return type == null ? 0 : anomalyCounts.getOrDefault(type, 0); }

    /**
     * Leaves unresolvedFleeAttritionHits untouched; only recovery in scanAnomalies clears it.
     */
    private static void clearFleeContactChain(Track tr) {
        tr.fleeChainAttacker = null;
        tr.fleeChainHits = 0;
        tr.uninterruptedFleeMeleeHits = 0;
        tr.uninterruptedFleeMeleeContactPos = null;
    }

    /** Tracks hits taken while fleeing and reports the third hit of each kind of chain. */
    public void noteFleeDamage(class_1646 villager, UUID attacker,
                               boolean wasFleeing, boolean nowFleeing, boolean directHostileMelee) {
        // Counting works before the file opens, but anomaly lines need an open writer to appear.
        if (failed || !captureRequested() || villager == null) return;
        // May create a Track before any scan has seen the villager. The next scan keeps it only if
        // the villager is alive.
        Track tr = tracks.computeIfAbsent(villager.method_5667(), ignored -> new Track());
        boolean sameAttacker = attacker != null && attacker.equals(tr.fleeChainAttacker);
        class_2338 contactPos = villager.method_24515().method_10062();
        // A hit from the chain's own attacker counts as local wherever it lands. Otherwise
        // VillagerBrain.localFleeMeleeContactContinuation compares the new contact with the
        // previous hit's position.
        boolean localAggregateContact = sameAttacker || VillagerBrain.localFleeMeleeContactContinuation(
            tr.uninterruptedFleeMeleeContactPos, contactPos);
        int next = nextUninterruptedFleeHitCount(tr.fleeChainHits, sameAttacker,
            wasFleeing, nowFleeing, directHostileMelee);
        int nextAnyAttacker = nextUninterruptedFleeMeleeHitCount(
            tr.uninterruptedFleeMeleeHits, wasFleeing, nowFleeing,
            directHostileMelee, localAggregateContact);
        int nextAttrition = nextUnresolvedFleeAttritionHitCount(
            tr.unresolvedFleeAttritionHits, nowFleeing, directHostileMelee);
        tr.unresolvedFleeAttritionHits = nextAttrition;
        // Equality with 3 logs once per build-up, because the counter then moves to 4 and stays
        // there until recovery. This runs before the unknown-attacker exit, so hits with a null
        // attacker still count.
        if (nextAttrition == 3) {
            VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
            String name = brain != null && brain.getVillagerName() != null
                ? brain.getVillagerName() : villager.method_5845().substring(0, 8);
            String role = VillageManager.getInstance().getRole(villager.method_5667()).name();
            String state = brain != null ? safe(brain.getCurrentState()) : "fleeing";
            class_2338 pos = villager.method_24515();
            anomaly("FLEE_UNRESOLVED_ATTRITION_THIRD_HIT", name, role, state,
                "@" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260(),
                "three direct melee catches landed before health/safety recovery; latest_attacker="
                    + attacker);
        }
        // A broken same-attacker chain or an unknown attacker clears both chains, and the
        // any-attacker count computed above is discarded.
        if (next == 0 || attacker == null) {
            clearFleeContactChain(tr);
            return;
        }
        tr.fleeChainAttacker = attacker;
        tr.fleeChainHits = next;
        tr.uninterruptedFleeMeleeHits = nextAnyAttacker;
        tr.uninterruptedFleeMeleeContactPos = contactPos;
        // Fires only on the step to 3. Later hits cap at 4, so each chain logs at most one
        // anomaly.
        if (next == 3) {
            // Third uninterrupted direct melee hit from the same attacker.
            VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
            String name = brain != null && brain.getVillagerName() != null
                ? brain.getVillagerName() : villager.method_5845().substring(0, 8);
            String role = VillageManager.getInstance().getRole(villager.method_5667()).name();
            String state = brain != null ? safe(brain.getCurrentState()) : "fleeing";
            class_2338 pos = villager.method_24515();
            anomaly("FLEE_SAME_ATTACKER_THIRD_HIT", name, role, state,
                "@" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260(),
                "same direct melee pursuer landed the initiating hit plus two more before flight resolved; attacker="
                    + attacker);
        }
        // Counted separately from the same-attacker chain, so one hit can raise both third-hit
        // anomalies.
        if (nextAnyAttacker == 3) {
            // Third uninterrupted direct melee hit from any attacker while contact stayed local.
            VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
            String name = brain != null && brain.getVillagerName() != null
                ? brain.getVillagerName() : villager.method_5845().substring(0, 8);
            String role = VillageManager.getInstance().getRole(villager.method_5667()).name();
            String state = brain != null ? safe(brain.getCurrentState()) : "fleeing";
            class_2338 pos = villager.method_24515();
            anomaly("FLEE_UNINTERRUPTED_THIRD_MELEE_HIT", name, role, state,
                "@" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260(),
                "direct melee bodies landed the initiating hit plus two more before flight resolved; latest_attacker="
                    + attacker);
        }
    }

    /**
     * Logs on every call, with no latch. Whether a fall qualifies is left to the caller.
     */
    public void noteSurfaceExitFall(class_1646 villager, float amount,
                                    class_2338 surfaceDestination, long surfaceStartedTick) {
        if (failed || !captureRequested() || villager == null) return;
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
        String name = brain != null && brain.getVillagerName() != null
            ? brain.getVillagerName() : villager.method_5845().substring(0, 8);
        String role = VillageManager.getInstance().getRole(villager.method_5667()).name();
        String state = brain != null ? safe(brain.getCurrentState()) : "fleeing";
        class_2338 pos = villager.method_24515();
        // Locale.ROOT keeps "." as the decimal separator in the damage figure.
        anomaly("FLEE_SURFACE_EXIT_FALL", name, role, state, "@" + pos.method_10263() + ","
                + pos.method_10264() + "," + pos.method_10260(),
            "damaging fall=" + String.format(Locale.ROOT, "%.1f", amount)
                + " while surface route owned body; destination="
                + (surfaceDestination == null ? "unknown" : surfaceDestination.method_23854())
                + " started=" + surfaceStartedTick);
    }

    /** The current flee event ended; reset its contact chain. */
    public void fleeResolved(class_1646 villager) {
        // Creates no Track, so an untracked villager is ignored.
        if (villager == null) return;
        Track tr = tracks.get(villager.method_5667());
        if (tr != null) clearFleeContactChain(tr);
    }

    /** Cornered self-defence interrupts the flight; reset its contact chain. */
    public void fleeInterruptedByCorneredSelfDefense(class_1646 villager) {
        // Same reset as fleeResolved. The attrition counter is left for recovery to clear.
        if (villager == null) return;
        Track tr = tracks.get(villager.method_5667());
        if (tr != null) clearFleeContactChain(tr);
    }

    /**
     * Checks neither failed nor the capture options; callers do. The count updates even when line
     * writes nothing.
     */
    private void anomaly(String type, String name, String role, String state, String where, String detail) {
        anomalyCounts.merge(type, 1, Integer::sum);
        line("ANOMALY " + type + " | " + name + " (" + cap(role) + ") doing=" + state + " " + where + " :: " + detail);
        flush();
    }

    // ── helpers ──────────────────────────────────────────────────────────────────────────────

    private void line(String s) {
        // Each line is prefixed with the wall-clock time. Once a line would push past the cap, a
        // single marker is written instead and truncation latches.
        if (writer == null || logTruncated) return;
        try {
            String row = "[t" + tstamp() + "] " + s;
            long bytes = utf8LineBytes(row);
            // Leaves 512 bytes under the cap for the marker. 16 MiB is 16,777,216 bytes, so a row
            // is refused once the total would pass 16,776,704.
            if (logBytesWritten + bytes > MAX_SESSION_LOG_BYTES - 512L) {
                String marker = "[t" + tstamp() + "] LOG_LIMIT_REACHED :: further diagnostics omitted (16 MiB session cap)";
                writer.write(marker);
                writer.newLine();
                logBytesWritten += utf8LineBytes(marker);
                dirtyLines++;
                logTruncated = true;
                flushNow();
                return;
            }
            writer.write(row);
            writer.newLine();   // flushed after one batch of lines or one second, plus close/report
            logBytesWritten += bytes;
            dirtyLines++;
        } catch (IOException e) { failed = true; /* latch: stop writing after a storage error */ }
    }

    private void flush() {
        long now = System.currentTimeMillis();
        if (dirtyLines >= FLUSH_LINE_BATCH || now - lastFlushMs >= FLUSH_MAX_DELAY_MS) flushNow();
    }

    private void flushNow() {
        // Does nothing with no pending lines, so repeated calls from event paths write nothing
        // extra.
        if (writer == null || dirtyLines == 0) return;
        try {
            writer.flush();
            dirtyLines = 0;
            lastFlushMs = System.currentTimeMillis();
        } catch (IOException e) { failed = true; }
    }

    /**
     * Locale.ROOT keeps "." as the decimal separator, so numbers never add commas to CSV rows.
     */
    private static String fmt(double d) { return String.format(Locale.ROOT, "%.2f", d); }

    /**
     * Time of day only; log lines carry no date.
     */
    private static String tstamp() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")); }

    private static String safe(String s) { return s == null ? "?" : s; }

    /**
     * Example: 0.25 satisfaction prints as 25.
     */
    private static int pct(float v) { return Math.round(v * 100f); }

    private static String entName(class_1646 v) {
        // Uses the method_5797 text when present, otherwise the first 8 characters of method_5845.
        return v.method_5797() != null ? v.method_5797().getString() : v.method_5845().substring(0, 8);
    }

    private static String cap(String s) {
        // Null or empty input is returned as given. Otherwise the text is lower-cased with its
        // first letter capitalised, so FARMER becomes Farmer.
        if (s == null || s.isEmpty()) return s;
        s = s.toLowerCase();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
