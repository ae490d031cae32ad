/*
 * Declares what a witch entity exposes about the villager it once was: inheritBonds supplies the
 * original id, trusted ids, brain snapshot and village centre, and the other methods query, forget
 * or revoke parts of that inherited state.
 */
package com.allerel.sapience.villager.social;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2487;

/**
 * Duck interface for a witch that remembers the villager it once was.
 */
public interface RememberingWitch {

    void sapience$inheritBonds(UUID originalId, Collection<UUID> trustedIds,
                               class_2487 brainSnapshot, class_2338 villageCenter);

    UUID sapience$originalVillagerId();

    Set<UUID> sapience$trustedIds();

    boolean sapience$remembers(UUID entityId);

    void sapience$forget(UUID entityId);

    boolean sapience$isVillageAccepted();

    void sapience$revokeVillageAcceptance();

    class_2487 sapience$brainSnapshot();

    class_2338 sapience$originVillageCenter();
}
