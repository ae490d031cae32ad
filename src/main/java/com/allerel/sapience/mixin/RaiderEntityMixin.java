/*
 * Adds RememberingWitch state to each class_3763: an origin villager id, a trusted-player set
 * capped at 32, an acceptance flag, a brain snapshot and an origin village center.
 * sapience$inheritBonds fills this state, and the trusted-id getter returns a Set.copyOf copy.
 * Only class_1640 instances with an origin id write the state to NBT. Reading clears everything
 * first, so any other raider loads with none.
 */
package com.allerel.sapience.mixin;

import com.allerel.sapience.villager.social.RememberingWitch;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1640;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_3763;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores transformed-villager continuity (origin, trusted players, brain snapshot, village center)
 * on raiders; only witches persist and restore it.
 */
@Mixin(class_3763.class)
public abstract class RaiderEntityMixin
        implements RememberingWitch {

    /**
     * These are the NBT keys. Renaming any of them makes witches saved earlier reload without that
     * part of their state.
     */
    @Unique private static final String SAPIENCE_ORIGIN = "SapienceOriginalVillager";
    @Unique private static final String SAPIENCE_TRUSTED = "SapienceTrusted";
    @Unique private static final String SAPIENCE_VILLAGE_ACCEPTED = "SapienceVillageAccepted";
    @Unique private static final String SAPIENCE_BRAIN = "SapienceVillagerBrain";
    @Unique private static final String SAPIENCE_VILLAGE_CENTER = "SapienceVillageCenter";

    @Unique private UUID sapience_originalVillager;
    /**
     * Insertion-ordered, holding at most 32 ids after inheritBonds or a read. sapience$forget can
     * only shrink it.
     */
    @Unique private LinkedHashSet<UUID> sapience_trusted = new LinkedHashSet<>();
    @Unique private boolean sapience_villageAccepted;
    @Unique private class_2487 sapience_brainSnapshot;
    @Unique private class_2338 sapience_originVillageCenter;

    @Unique
    private LinkedHashSet<UUID> sapience$trustedSet() {
        // Guards against a null field so every member below can use the set directly.
        if (sapience_trusted == null) sapience_trusted = new LinkedHashSet<>();
        return sapience_trusted;
    }

    @Override
    public void sapience$inheritBonds(
            final UUID villagerId,
            final Collection<UUID> trustedPlayers,
            final class_2487 villagerBrain,
            final class_2338 originVillageCenter) {
        sapience_originalVillager = villagerId;
        sapience_originVillageCenter = originVillageCenter == null
                ? null : originVillageCenter.method_10062();
        // Acceptance starts true only when both an id and a center are given. For example, a valid
        // id with a null center gives false.
        sapience_villageAccepted = villagerId != null
                && sapience_originVillageCenter != null;
        sapience_brainSnapshot = villagerBrain == null
                ? null : villagerBrain.method_10553();
        // Clearing first makes a repeated call replace the old bonds instead of merging with them.
        // A null collection leaves the set empty.
        sapience$trustedSet().clear();
        if (trustedPlayers == null) return;
        // Nulls and duplicates are dropped and the ids are sorted before the cap. So with 40 ids
        // given, the 32 lowest in UUID order are kept, not the first 32 passed in.
        trustedPlayers.stream().filter(Objects::nonNull).distinct().sorted()
                .limit(32).forEach(sapience$trustedSet()::add);
    }

    @Override
    public UUID sapience$originalVillagerId() { return sapience_originalVillager; }

    @Override
    public Set<UUID> sapience$trustedIds() { return Set.copyOf(sapience$trustedSet()); }

    @Override
    public boolean sapience$remembers(final UUID playerId) {
        return playerId != null && sapience$trustedSet().contains(playerId);
    }

    @Override
    public void sapience$forget(final UUID playerId) {
        if (playerId != null) sapience$trustedSet().remove(playerId);
    }

    @Override
    public boolean sapience$isVillageAccepted() {
        // Requires an origin id as well as the flag, so a set flag without an id never counts as
        // accepted.
        return sapience_originalVillager != null && sapience_villageAccepted;
    }

    @Override
    public void sapience$revokeVillageAcceptance() {
        sapience_villageAccepted = false;
    }

    @Override
    public class_2487 sapience$brainSnapshot() {
        return sapience_brainSnapshot == null
                ? null : sapience_brainSnapshot.method_10553();
    }

    @Override
    public class_2338 sapience$originVillageCenter() {
        return sapience_originVillageCenter;
    }

    @Inject(method = "writeCustomDataToNbt", at = @At("RETURN"), require = 1)
    private void sapience_writeWitchContinuity(final class_2487 nbt, final CallbackInfo callback) {
        // Non-witch raiders, and witches without an origin, write nothing and so reload with no
        // continuity.
        if (sapience_originalVillager == null || !((Object) this instanceof class_1640)) return;
        nbt.method_25927(SAPIENCE_ORIGIN, sapience_originalVillager);
        final class_2499 trusted = new class_2499();
        // Sorting keeps the saved list order stable from one save to the next.
        sapience$trustedSet().stream().sorted()
                .forEach(id -> trusted.add(class_2519.method_23256(id.toString())));
        nbt.method_10566(SAPIENCE_TRUSTED, trusted);
        nbt.method_10556(SAPIENCE_VILLAGE_ACCEPTED, sapience_villageAccepted);
        if (sapience_brainSnapshot != null) {
            nbt.method_10566(SAPIENCE_BRAIN, sapience_brainSnapshot.method_10553());
        }
        if (sapience_originVillageCenter != null) {
            nbt.method_10544(SAPIENCE_VILLAGE_CENTER,
                    sapience_originVillageCenter.method_10063());
        }
    }

    @Inject(method = "readCustomDataFromNbt", at = @At("RETURN"), require = 1)
    private void sapience_readWitchContinuity(final class_2487 nbt, final CallbackInfo callback) {
        // Resetting first means a tag that lacks the origin key wipes any state held in memory
        // instead of leaving stale values behind.
        sapience_originalVillager = null;
        sapience_villageAccepted = false;
        sapience_brainSnapshot = null;
        sapience_originVillageCenter = null;
        sapience$trustedSet().clear();
        if (!((Object) this instanceof class_1640 witch)
                || !nbt.method_25928(SAPIENCE_ORIGIN)) return;
        // A missing or non-byte acceptance entry reads as accepted; only a stored false leaves the
        // witch unaccepted.
        sapience_originalVillager = nbt.method_25926(SAPIENCE_ORIGIN);
        // NBT type ids: 1 = byte, 10 = compound, 4 = long, 8 = string
        sapience_villageAccepted = !nbt.method_10573(
                SAPIENCE_VILLAGE_ACCEPTED, 1)
                || nbt.method_10577(SAPIENCE_VILLAGE_ACCEPTED);
        if (nbt.method_10573(SAPIENCE_BRAIN, 10)) {
            sapience_brainSnapshot = nbt.method_10562(SAPIENCE_BRAIN).method_10553();
        }
        // An accepted witch with no stored center falls back to its own method_24515 position, so
        // acceptance stays paired with a center as it is in inheritBonds.
        if (nbt.method_10573(SAPIENCE_VILLAGE_CENTER, 4)) {
            sapience_originVillageCenter = class_2338.method_10092(
                    nbt.method_10537(SAPIENCE_VILLAGE_CENTER));
        } else if (sapience_villageAccepted) {
            sapience_originVillageCenter = witch.method_24515().method_10062();
        }
        // Unparseable strings are skipped and reading stops at 32 ids. For example, a list of 40
        // valid ids keeps the first 32 in list order, which match the sorted order this class
        // writes.
        final class_2499 trusted = nbt.method_10554(SAPIENCE_TRUSTED, 8);
        for (int i = 0; i < trusted.size() && sapience$trustedSet().size() < 32; i++) {
            try {
                sapience$trustedSet().add(UUID.fromString(trusted.method_10608(i)));
            } catch (final IllegalArgumentException ignored) {
            }
        }
        // Reached only for a witch whose tag held an origin id, after every field has been
        // restored.
        witch.method_5971();
    }
}
