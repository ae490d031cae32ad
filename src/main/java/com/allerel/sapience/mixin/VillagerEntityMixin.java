/*
 * Takes over the villager's server tick, player interaction, save and load, lightning-to-witch
 * conversion and death while the Sapience config is enabled, routing each through a per-villager
 * VillagerBrain. The brain is fetched lazily through getSmartBrain, which asks
 * SmartVillagerManager for it. It can also be rebuilt from the sapience_brain NBT key on load, or
 * from a snapshot after a cure. Each enabled tick runs the brain, then derives a role code and
 * level and stores them in two tracked integers. On death the brain's inventory, claims, household
 * and registry entry are released, and family members and nearby brains are told.
 */
package com.allerel.sapience.mixin;

import com.allerel.sapience.api.TradeAuthorityAdapter;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.brain.ISmartVillager;
import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.social.RememberingWitch;
import com.allerel.sapience.villager.social.WitchContinuity;
import com.allerel.sapience.villager.village.RolePresentationCarrier;
import com.allerel.sapience.villager.village.RolePresentationPolicy;
import com.allerel.sapience.villager.village.VillageManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1640;
import net.minecraft.class_1642;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1807;
import net.minecraft.class_1826;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Merge new features into the real villager: presentation-only role bits on the
 * entity, the shared custom-brain lifecycle, private intelligence NBT, delivered
 * trade gifts, and Sapience death/replacement coordination.
 */
@Mixin(class_1646.class)
public abstract class VillagerEntityMixin implements ISmartVillager, RolePresentationCarrier {
    /**
     * Two tracked integers registered against the villager class. The code defaults to 0 and the
     * level to 1, and the disabled branch of mobTick writes back exactly those defaults.
     */
    @Unique private static final class_2940<Integer> SAPIENCE_ROLE_PRESENTATION =
            class_2945.method_12791(class_1646.class, class_2943.field_13327);
    @Unique private static final class_2940<Integer> SAPIENCE_ROLE_PRESENTATION_LEVEL =
            class_2945.method_12791(class_1646.class, class_2943.field_13327);

    /**
     * Null until getSmartBrain, restoreSmartBrain or a successful NBT read assigns it.
     * hasSmartBrain reports this without creating a brain, and a failed restore or read sets it
     * back to null.
     */
    @Unique private VillagerBrain sapience_smartBrain;

    @Unique private static final int MAX_DEATH_VOICES = 3;

    @Inject(method = "initDataTracker", at = @At("TAIL"),
                    require = 1)
    private void sapience_initRolePresentation(class_2945.class_9222 builder, CallbackInfo ci) {
        builder.method_56912(SAPIENCE_ROLE_PRESENTATION, 0);
        builder.method_56912(SAPIENCE_ROLE_PRESENTATION_LEVEL, 1);
    }

    @Override
    public int sapience$getRolePresentationCode() {
        return ((class_1646) (Object) this).method_5841().method_12789(SAPIENCE_ROLE_PRESENTATION);
    }

    @Override
    public void sapience$setRolePresentationCode(int code) {
        class_1646 self = (class_1646) (Object) this;
        // Unknown codes are stored as 0, the same value the disabled path writes, so the tracker
        // holds only codes RolePresentationPolicy accepts, or 0.
        int safe = RolePresentationPolicy.isKnown(code) ? code : 0;
        // mobTick calls this setter on every enabled tick, so the write is skipped when the stored
        // value already matches.
        if (self.method_5841().method_12789(SAPIENCE_ROLE_PRESENTATION) != safe) {
            self.method_5841().method_12778(SAPIENCE_ROLE_PRESENTATION, safe);
        }
    }

    @Override
    public int sapience$getRolePresentationLevel() {
        return ((class_1646) (Object) this).method_5841().method_12789(SAPIENCE_ROLE_PRESENTATION_LEVEL);
    }

    @Override
    public void sapience$setRolePresentationLevel(int level) {
        class_1646 self = (class_1646) (Object) this;
        int safe = RolePresentationPolicy.normalizeLevel(level);
        if (self.method_5841().method_12789(SAPIENCE_ROLE_PRESENTATION_LEVEL) != safe) {
            self.method_5841().method_12778(SAPIENCE_ROLE_PRESENTATION_LEVEL, safe);
        }
    }

    @Override
    public VillagerBrain getSmartBrain() {
        // On the first call the shared manager supplies this entity's brain. Later calls reuse the
        // cached field without consulting the manager again.
        if (sapience_smartBrain == null) {
            class_1646 self = (class_1646) (Object) this;
            sapience_smartBrain = SmartVillagerManager.getInstance().getOrCreateBrain(self);
        }
        return sapience_smartBrain;
    }

    @Override
    public boolean hasSmartBrain() {
        return sapience_smartBrain != null;
    }

    @Override
    public void restoreSmartBrain(class_2487 brainNbt) {
        class_1646 self = (class_1646) (Object) this;
        try {
            // A null snapshot becomes an empty compound, so fromNbt always receives a compound. A
            // non-null one is passed as a copy, leaving the caller's snapshot untouched.
            sapience_smartBrain = VillagerBrain.fromNbt(self,
                    brainNbt == null ? new class_2487() : brainNbt.method_10553());
            // The restored brain replaces any registry entry under this entity's UUID. When called
            // from the cure hook, this is the UUID the villager was found by.
            SmartVillagerManager.getInstance().setBrain(self.method_5667(), sapience_smartBrain);
        } catch (Throwable t) {
            Diagnostics.get().exception("VillagerBrain.restoreAfterCure", t);
            // Fail closed rather than attach a half-valid brain to an
            // already-cured villager.
            SmartVillagerManager.getInstance().removeBrain(self.method_5667());
            sapience_smartBrain = null;
        }
    }

    @Inject(method = "mobTick", at = @At("HEAD"), cancellable = true,
                    require = 1)
    private void sapience_onMobTick(CallbackInfo ci) {
        class_1646 self = (class_1646) (Object) this;
        if (self.method_37908().method_8608()) return;
        // The config/master brake is checked every tick. Disabling the merge
        // immediately clears its entity markers and leaves vanilla behavior.
        if (!SapienceConfig.get().enabled) {
            sapience$setRolePresentationCode(0);
            sapience$setRolePresentationLevel(1);
            return;
        }
        Diagnostics.get().noteMobTick();
        try {
            // For a villager with no saved brain, the first enabled server tick is where
            // getSmartBrain creates one.
            VillagerBrain brain = getSmartBrain();
            brain.tick();
            // When the method_6109 check holds, the role is forced to CITIZEN without asking
            // VillageManager. Otherwise it comes from the village registry by UUID.
            VillageManager.VillageRole role = self.method_6109() ? VillageManager.VillageRole.CITIZEN
                            : VillageManager.getInstance().getRole(self.method_5667());
            sapience$setRolePresentationCode(RolePresentationPolicy.codeFor(role));
            // The level depends on both the role and the brain's skill system, so it is recomputed
            // after brain.tick() has run.
            sapience$setRolePresentationLevel(RolePresentationPolicy.levelForRole(role,
                    brain.getSkillSystem()));
        } catch (Throwable t) {
            // A throwing tick is logged, then the brain gets onTickException. A second failure
            // there is swallowed, so the tick still reaches ci.cancel().
            Diagnostics.get().exception("VillagerBrain.tick", t);
            try {
                getSmartBrain().onTickException();
            } catch (Throwable ignored) { /* last-resort boundary */ }
        }
        // Cancel unconditionally once the brain boundary finishes: the vanilla
        // mobTick does not run for an enabled villager.
        ci.cancel();
    }

    @Inject(method = "interactMob", at = @At("HEAD"), cancellable = true,
                    require = 1)
    private void sapience_onInteract(class_1657 player, class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        class_1646 self = (class_1646) (Object) this;
        class_1799 held = player.method_5998(hand);

        // Global kill switch: defer entirely to vanilla for all interactions.
        if (!SapienceConfig.get().enabled) return;

        // Spawn egg and Name Tag interactions use vanilla semantics; the brain
        // does not shadow them.
        if (held.method_7909() instanceof class_1826 || held.method_7909() instanceof class_1807) return;

        // If Trade Authority chooses VANILLA ownership, do not intercept at all.
        if (TradeAuthorityAdapter.resolve().authority() == TradeAuthorityAdapter.Authority.VANILLA) return;

        // Each earlier return hands the click to vanilla; from here on the brain owns it. The
        // client answers with the same result the server path returns, without touching the brain.
        if (self.method_37908().method_8608()) {
            cir.setReturnValue(class_1269.field_5812);
            return;
        }

        VillagerBrain brain = getSmartBrain();

        // Sneaking with an item offers a one-item copy as a gift. The held stack loses one item
        // only when onReceiveGift returns true and the player's field_7477 ability flag is clear.
        // Example: 16 items and an accepted gift leave 15; a refused gift leaves 16. Sneaking with
        // an empty hand goes to onSneakInteract instead.
        if (player.method_5715() && !held.method_7960()) {
            if (brain.onReceiveGift(player, held.method_46651(1))
                            && !player.method_31549().field_7477) held.method_7934(1);
        } else if (player.method_5715() && held.method_7960()) {
            brain.onSneakInteract(player);
        } else {
            brain.onPlayerInteract(player);
        }
        // Setting the return value ends vanilla interactMob for every server-side click that
        // reaches the brain, whichever branch ran.
        cir.setReturnValue(class_1269.field_5812);
    }

    @Inject(method = "writeCustomDataToNbt", at = @At("RETURN"),
                    require = 1)
    private void sapience_writeNbt(class_2487 nbt, CallbackInfo ci) {
        // hasSmartBrain is checked so that saving never creates a brain; a villager without one
        // writes no sapience_brain key.
        if (hasSmartBrain()) nbt.method_10566("sapience_brain", getSmartBrain().toNbt());
    }

    @Inject(method = "readCustomDataFromNbt", at = @At("RETURN"),
                    require = 1)
    private void sapience_readNbt(class_2487 nbt, CallbackInfo ci) {
        // Without the key the field is left as it was, and getSmartBrain creates a brain lazily on
        // the next enabled tick.
        if (nbt.method_10545("sapience_brain")) {
            class_1646 self = (class_1646) (Object) this;
            try {
                sapience_smartBrain = VillagerBrain.fromNbt(self, nbt.method_10562("sapience_brain"));
                SmartVillagerManager.getInstance().setBrain(self.method_5667(), sapience_smartBrain);
            } catch (Throwable t) {
                Diagnostics.get().exception("VillagerBrain.fromNbt", t);
                // Clearing the field sends the next getSmartBrain call back to the manager's
                // getOrCreateBrain instead of keeping a partial brain.
                sapience_smartBrain = null;
            }
        }
    }

    @Redirect(method = "onStruckByLightning",
              at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/EntityType;create(Lnet/minecraft/world/World;)Lnet/minecraft/entity/Entity;"),
              require = 1)
    private class_1297 sapience_createRememberingWitch(class_1299<?> type, class_1937 world) {
        // The vanilla create call still runs and its result is always returned, so conversion
        // proceeds. The extra work applies only when the result is a witch and the mod is enabled.
        class_1297 created = type.method_5883(world);
        if (created instanceof class_1640 witch && SapienceConfig.get().enabled) {
            class_1646 self = (class_1646) (Object) this;
            // Quiesce the builder before the remembered bonds are inherited.
            VillagerBrain brain = getSmartBrain();
            brain.getBuildingSystem().onBuilderTransformation();
            // Bonds are chosen from the brain's friends and the followed player's id. The brain
            // NBT handed over is taken after onBuilderTransformation, so the snapshot reflects the
            // stopped builder.
            List<UUID> remembered = WitchContinuity.selectRememberedBonds(
                            brain.getSocialNetwork().getFriends(),
                            brain.getFollowingPlayerId());
            VillageManager villages = VillageManager.getInstance();
            class_2338 villageCenter = villages.hasVillage(self.method_5667())
                            ? villages.getVillageCenter(self.method_5667()) : null;
            ((RememberingWitch) witch).sapience$inheritBonds(self.method_5667(), remembered,
                            brain.toNbt().method_10553(), villageCenter);
            // Keep the witch that remembers the villager from despawning.
            witch.method_5971();
        }
        return created;
    }

    @Inject(method = "onDeath", at = @At("TAIL"),
                    require = 1)
    private void sapience_onDeath(class_1282 source, CallbackInfo ci) {
        class_1646 self = (class_1646) (Object) this;
        if (self.method_37908().method_8608()) return;

        // Master toggle: a disabled merge keeps vanilla death behavior untouched.
        if (!SapienceConfig.get().enabled) return;

        // A villager removed by a zombie's killing blow is converted and carries
        // its mind into the zombie, so no death bookkeeping runs here.
        if (self.method_31481() && source != null
                        && source.method_5529() instanceof class_1642
                        && SapienceConfig.get().enabled
                        && !SapienceConfig.get().preventZombieConversion) {
            // The early return needs all four conditions. With preventZombieConversion set, the
            // same zombie kill falls through to the full death handling below.
            return;
        }

        // The obituary uses a custom name or the fixed text "A villager". The burial name further
        // down falls back to the entity's display name instead.
        String who = self.method_5797() != null ? self.method_5797().getString() : "A villager";
        String causeId = source != null ? source.method_5525() : null;
        String killerName = (source != null && source.method_5529() != null)
                        ? source.method_5529().method_5477().getString() : null;
        String obituary = com.allerel.sapience.villager.village.Graves.deathSentence(who, causeId, killerName);
        // The death goes into the Chronicle.
        com.allerel.sapience.villager.village.Chronicle.record(
                        com.allerel.sapience.villager.village.Chronicle.Category.DEATH,
                        self.method_5667(), null, -1, obituary);
        VillageManager.getInstance().noteVillagerDeath(self.method_5667());

        // Cause-of-death instrumentation: who dealt the killing blow. A player
        // killer is flagged; mobs and the environment are not.
        class_1297 killer =
                source == null ? null : source.method_5529();
        // Villagers are tested before players, and any other non-null killer counts as MOB.
        // Example: a player's killing blow yields PLAYER, and markKiller receives that player's
        // UUID and the world's method_8510 value.
        String killerClass = killer == null ? "ENV"
                : killer instanceof class_1646 ? "VILLAGER"
                : killer instanceof class_1657 ? "PLAYER" : "MOB";
        Diagnostics.get().event("DEATH", self, "cause="
                + (source != null ? source.method_5525() : "unknown")
                + " killer=" + killerClass);
        if ("PLAYER".equals(killerClass) && killer != null) {
            VillageManager.getInstance().markKiller(killer.method_5667(),
                    self.method_37908().method_8510());
        }
        // Drop the carried inventory where the villager fell.
        VillagerBrain dying = getSmartBrain();
        // Dropping the inventory needs a server world, while the building and gathering cleanup
        // below runs whenever a brain was returned.
        if (dying != null && self.method_37908() instanceof class_3218 dropWorld) {
            dying.getInventory().dropAll(dropWorld);
        }
        if (dying != null) dying.getBuildingSystem().onBuilderDeath();
        // Gathering cannot outlive its now-dead villager.
        if (dying != null) dying.getGatheringSystem().stopTask();
        // Clean up brain registry
        SmartVillagerManager.getInstance().removeBrain(self.method_5667());
        // A dead occupant frees the household.
        VillageManager.getInstance().releaseHousehold(self.method_5667());
        // A dead claimant must not keep its task claims.
        com.allerel.sapience.villager.coordination.TaskClaimRegistry.get().releaseAll(self.method_5667());
        com.allerel.sapience.villager.society.SocietySystem.getInstance()
                .onVillagerDeath(self.method_5667());

        // A grave is raised only within an established village; the burial is
        // recorded in every case.
        class_2338 deathPos = self.method_24515();
        class_2338 villageCenter = VillageManager.getInstance().getVillageCenter(self.method_5667());
        String burialName = self.method_5797() != null
                        ? self.method_5797().getString() : self.method_5477().getString();
        boolean establishedVillage = VillageManager.getInstance().isEstablishedVillage(self.method_5667());
        class_2338 placedGrave = null;
        // A grave needs an established village, a known center, a death within 64 of that center
        // and a server world. Example: a death 70 from the center sends no notice, and the burial
        // is recorded with a null grave.
        if (establishedVillage && villageCenter != null
                && deathPos.method_19771(villageCenter, 64.0)
                && self.method_37908() instanceof class_3218 sw) {
            // Players near the village center learn of the death.
            placedGrave = com.allerel.sapience.villager.village.Graves.place(sw, self, source);
            class_2561 notice = class_2561.method_43470("§7☠ " + obituary);
            // Every player in that world within 100 of the center gets the notice, a wider radius
            // than the 64 used for the grave.
            for (class_3222 p : sw.method_18456()) {
                if (p.method_24515().method_19771(villageCenter, 100.0)) {
                    p.method_7353(notice, false);
                }
            }
        }
        VillageManager.getInstance().recordBurial(self.method_5667(), burialName, deathPos, placedGrave);

        // Grief: partners and parents learn of the death; nearby brains
        // witness it, the closest ones voicing it.
        UUID deadId = self.method_5667();
        java.util.List<VillagerBrain> witnesses = new java.util.ArrayList<>();
        // Each living brain other than this one is visited once. Partner and child links are
        // updated at any distance, and only villagers closer than 24 join the witnesses.
        for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 other = brain.getVillager();
            if (other == null || other == self || !other.method_5805()) continue;
            // Family ties are updated regardless of distance.
            com.allerel.sapience.villager.family.FamilySystem fam = brain.getFamilySystem();
            if (deadId.equals(fam.getPartnerId())) fam.onPartnerDeath();
            if (fam.getChildren().contains(deadId)) fam.onChildDeath(deadId);
            if (other.method_5739(self) < 24) witnesses.add(brain);
        }
        // Sorting by squared distance, with UUID as a tie-breaker, picks the same closest
        // witnesses whatever order getAllBrains returns.
        witnesses.sort(java.util.Comparator
                .comparingDouble((VillagerBrain b) -> b.getVillager().method_5858(self))
                .thenComparing(b -> b.getVillager().method_5667()));
        for (int i = 0; i < witnesses.size(); i++) {
            // Example: with five witnesses, indices 0 to 2 get true and may voice the death, while
            // 3 and 4 get false and only witness it.
            witnesses.get(i).onNearbyVillagerDeath(self, i < MAX_DEATH_VOICES);
        }
    }
}
