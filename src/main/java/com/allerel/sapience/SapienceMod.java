package com.allerel.sapience;

import com.allerel.sapience.command.SapienceCommands;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.brain.ISmartVillager;
import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.communication.DebugOverlay;
import com.allerel.sapience.villager.communication.DramaDirector;
import com.allerel.sapience.villager.communication.PresentationBudget;
import com.allerel.sapience.villager.communication.SpeechBubbles;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.coordination.TaskClaimRegistry;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.religion.ReligionSystem;
import com.allerel.sapience.villager.social.ReactionDivergence;
import com.allerel.sapience.villager.society.SocietySystem;
import com.allerel.sapience.villager.spatial.SharedNeighborIndex;
import com.allerel.sapience.villager.values.ValueShifts;
import com.allerel.sapience.villager.village.Chronicle;
import com.allerel.sapience.villager.village.CivilizationState;
import com.allerel.sapience.villager.village.VillageManager;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapienceMod implements ModInitializer {

    public static final String MOD_ID = "sapiencelv";
    public static final Logger LOGGER = LoggerFactory.getLogger("Sapience");

    // Players we've already greeted this session (so the welcome is shown once).
    private static final Set<UUID> welcomedPlayers = ConcurrentHashMap.newKeySet();

    /** Persistent player command tag marking that the name hint has been shown. */
    static final String NAMEPLATE_HINT_SEEN_TAG = "sapience:nameplate_hint_seen";

    @Override
    public void onInitialize() {
        // Load the config BEFORE anything reads it (tick loop, events, commands).
        SapienceConfig.load();
        LOGGER.info("Sapience: Living Villager Civilization loading...");

        // --- Commands ---
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                SapienceCommands.register(dispatcher));

        // --- Server start: load the civilization state ---
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Loaded first so the bubble sweep, diagnostics session and value-shift subscriber
            // below all run against this session's saved state.
            CivilizationState.load(server);
            // Remove speech bubbles left behind by a prior session before any new ones spawn.
            SpeechBubbles.sweepOrphans(server);
            Diagnostics.get().startSession();
            // A subscriber is added on every SERVER_STARTED; the stop handler calls
            // ValueShifts.clear() before the next start.
            ValueShifts.subscribe(s -> {
                Diagnostics.get().event("VALUE_SHIFT", s.axis() + " " + s.subject()
                        + (s.other() != null ? " ~ " + s.other() : "")
                        + " " + s.from() + "->" + s.to() + " mag=" + s.magnitude());
                // Relationship shifts also feed the subject's relationship trend.
                if (s.axis() == ValueShifts.Axis.RELATIONSHIP) {
                    // Null when the subject has no brain registered, in which case the shift is
                    // logged but feeds no trend.
                    VillagerBrain shifted = SmartVillagerManager.getInstance().getBrain(s.subject());
                    if (shifted != null) shifted.noteRelationshipTrend(s.magnitude(), s.tick());
                }
            });
        });

        // --- Mark server-tick start for diagnostics (pairs with END) ---
        ServerTickEvents.START_SERVER_TICK.register(server -> Diagnostics.get().markTickStart());

        // --- Server tick: process all villager brains + periodic tasks ---
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Brains of gone villagers are dropped even with the mod disabled; only the rest of
            // the loop is gated by the config.
            SmartVillagerManager.getInstance().pruneGoneBrains();
            // When disabled, only the brain pruning and bubbles run. The autosave, claim cleanup and every
            // subsystem below are skipped until the config is re-enabled.
            if (!SapienceConfig.get().enabled) { SpeechBubbles.tick(server); return; }
            Diagnostics.get().noteTickEnd();
            // We only drive the overworld.
            class_3218 overworld = server.method_30002();
            if (overworld == null) return;

            long worldTime = overworld.method_8510();

            // 0. Speech bubbles (ticked in both OFF and ON modes)
            SpeechBubbles.tick(server);
            DebugOverlay.tick(server);
            Diagnostics.get().tick(server);

            // Expire stale work-site claims (~every 10s) so a villager who wandered off
            // doesn't block others from a site forever.
            if (worldTime % 200 == 0) {
                TaskClaimRegistry.get().cleanup(worldTime);
            }
            // Autosave the durable world state (~every 5 min) so an unclean shutdown
            // loses at most a few minutes. SERVER_STOPPING still saves the final state
            // on a clean stop.
            if (worldTime % 6000 == 0) {
                // Reached only while the mod is enabled. A disabled session still gets the
                // SERVER_STOPPING save.
                CivilizationState.save(server);
            }
            // 1. Manage village lifecycles.
            // Isolated like every other subsystem here: a failure must not abort the
            // whole END_SERVER_TICK and starve everything downstream.
            try {
                // Catches Throwable, not just Exception, so even an Error from one subsystem
                // leaves the later ones running this tick.
                VillageManager.getInstance().tick(overworld);
            } catch (Throwable t) {
                Diagnostics.get().exception("VillageManager.tick", t);
            }
            // Layered social systems (Politics, Religion), each toggled by config.
            if (SapienceConfig.get().enablePolitics) {
                try { SocietySystem.getInstance().tick(overworld); } catch (Throwable t) {
                    Diagnostics.get().exception("SocietySystem.tick", t);
                }
            }
            if (SapienceConfig.get().enableReligion) {
                try { ReligionSystem.getInstance().tick(overworld); } catch (Throwable t) {
                    Diagnostics.get().exception("ReligionSystem.tick", t);
                }
            }
        });

        // --- Damage tracking: let a damaged villager's brain react ---
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamageTaken, damageTaken, blocked) -> {
            if (!SapienceConfig.get().enabled) return;
            // Both checks must hold: a class_1646 that does not implement ISmartVillager is
            // ignored.
            if (entity instanceof class_1646 && entity instanceof ISmartVillager smart) {
                smart.getSmartBrain().onDamaged(source, damageTaken);
            }
        });

        // --- Cancel a villager-inflicted blow that would kill another villager,
        // unless lethal villager feuds are enabled in the config. Damage from
        // players and other sources is left alone.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (!SapienceConfig.get().enabled) return true; // mod off → hands off, vanilla deaths
            if (entity instanceof class_1646
                    && source.method_5529() instanceof class_1646
                    && !SapienceConfig.get().enableLethalVillagerFeuds && amount >= entity.method_6032()) {
                return false; // cancel the lethal blow
            }
            return true;
        });

        // --- Block breaks by players ---
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            // While disabled, player breaks reach neither nearby brains nor sabotage witnesses.
            if (!SapienceConfig.get().enabled) return;
            if (world instanceof class_3218 sw) {
                // Let nearby brains notice the structural change.
                notifyNearbyOfBlockChange(sw, pos, false);
                // Separately, let villagers who witnessed the break react to it as sabotage.
                notifyWitnessesOfSabotage(sw, player, pos, state);
            }
        });

        // --- Player join: one-time welcome + controls primer ---
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (!SapienceConfig.get().enabled || !SapienceConfig.get().showWelcome) return;
            // Without a player there is no UUID to record, so the welcome is skipped entirely.
            if (handler.field_14140 == null) return;
            UUID id = handler.field_14140.method_5667();
            // Set.add on the concurrent key set is an atomic check-and-insert, so a duplicate join
            // event cannot send the messages twice. The disconnect handler removes the id, so each
            // new connection is greeted again.
            if (!welcomedPlayers.add(id)) return; // already welcomed this session

            handler.field_14140.method_7353(
                    class_2561.method_43471("text.sapiencelv.welcome.active"), false);

            handler.field_14140.method_7353(
                    class_2561.method_43471("text.sapiencelv.welcome.controls"), false);

            // The names hint is shown only when the persistent tag is newly added.
            if (handler.field_14140.method_5780(NAMEPLATE_HINT_SEEN_TAG)) {
                handler.field_14140.method_7353(
                        class_2561.method_43471("text.sapiencelv.welcome.names"), false);
            }
            // Operators and regular players get different closing lines.
            boolean op = handler.field_14140.method_5687(2);
            handler.field_14140.method_7353(
                    class_2561.method_43471(op ? "text.sapiencelv.welcome.operator"
                                               : "text.sapiencelv.welcome.player"), false);
        });

        // --- Player disconnect: drop their per-session state so a reconnect starts fresh.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            if (handler.field_14140 != null) {
                welcomedPlayers.remove(handler.field_14140.method_5667());
                VillagerBrain.forgetPlayerSession(handler.field_14140.method_5667());
                // Drop the per-player bubble memory.
                DramaDirector.forget(handler.field_14140.method_5667());
            }
        });

        // --- Server stop: save state and clear in-memory session state ---
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Save runs before the clear calls below, which drop the in-memory state that a save
            // would otherwise write.
            LOGGER.info("Sapience: saving civilization ({} villagers)",
                    SmartVillagerManager.getInstance().getActiveBrainCount());
            CivilizationState.save(server);
            Diagnostics.get().close();
            SpeechBubbles.clear();
            ValueShifts.clear();
            VillagerSpeech.clear();
            DramaDirector.clear();
            PresentationBudget.clear();
            ReactionDivergence.clear();
            DebugOverlay.clear();
            // These singletons and statics outlive the server, so they are emptied here. A later
            // start in the same process then begins from whatever CivilizationState.load reads.
            SmartVillagerManager.getInstance().clear();
            VillagerBrain.resetSession();
            VillageManager.getInstance().clear();
            SocietySystem.getInstance().clear();
            ReligionSystem.getInstance().clear();
            TaskClaimRegistry.get().clear();
            Chronicle.clear();
            welcomedPlayers.clear();
        });

        LOGGER.info("Sapience ready: persistent villager identities, memories, needs, relationships, and roles are active.");
        LOGGER.info("  Try /villager (inspect the nearest one) and /sapience stats");
    }

    // ================== Block-event hooks ==================

    /**
     * A block changed at {@code pos} (placed when {@code placed=true}, otherwise broken).
     * Tell the brains of smart villagers within 8 blocks so they can notice the change.
     */
    public static void notifyNearbyOfBlockChange(class_3218 sw, class_2338 pos, boolean placed) {
        // Also a no-op while the mod is disabled, including for callers other than the block-break
        // hook.
        if (sw == null || pos == null || !SapienceConfig.get().enabled) return;
        class_238 near = new class_238(pos).method_1014(8.0);
        // The filter admits only ISmartVillager instances with a brain, so the cast in the loop
        // body cannot fail.
        for (class_1646 v : sw.method_8390(class_1646.class, near,
                e -> e instanceof ISmartVillager s && s.hasSmartBrain())) {
            ((ISmartVillager) v).getSmartBrain().noticeBlockChange(pos, placed);
        }
    }

    /**
     * Report a player's block break to nearby smart villagers who are eligible
     * witnesses, so their brains can react to it as sabotage.
     */
    private static void notifyWitnessesOfSabotage(class_3218 sw, class_1657 player,
                                                   class_2338 pos, class_2680 brokenState) {
        if (sw == null || player == null || pos == null || brokenState == null) return;
        // Candidates come from the shared neighbor index rather than a world query; each is still
        // filtered for a smart brain below.
        for (class_1646 witness : SharedNeighborIndex.getInstance().nearbyFromPoint(sw, pos, 8.0)) {
            if (!(witness instanceof ISmartVillager s) || !s.hasSmartBrain()) continue;
            VillagerBrain brain = s.getSmartBrain();
            // Whether this villager can see the player at all.
            boolean witnessDirectlySaw = witness.method_6057(player);
            // The act itself is observable: the player stood within 3 blocks of the
            // broken block, and the block is within 8 blocks (squared: 64) of the
            // witness's eyes.
            boolean sawTheAct = player.method_24515()
                        .method_19771(pos, 3.0)
                    && witness.method_33571().method_1025(class_243.method_24953(pos))
                        <= 64.0;
            // Whether the broken block is a protected block of the witness's village.
            boolean owned = VillageManager.getInstance()
                    .isProtectedVillageBlock(witness.method_5667(), pos);
            // All three flags are computed for every candidate, but the rule combining them lives
            // in witnessedSabotageEligible. Changing who counts as a witness means changing it
            // there.
            if (!VillagerBrain.witnessedSabotageEligible(
                    witnessDirectlySaw, sawTheAct, owned)) continue;
            brain.onWitnessedSabotage(player, pos,
                    brokenState.method_26204().method_9518().getString());
        }
    }

}
