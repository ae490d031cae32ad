/*
 * Drives a villager right-click on a hosted server: a plain click greets and counts one contact, a
 * second click within the pestering window adds nothing, and a sneaking click with bread hands one
 * over as a remembered gift. Trade authority resolves once per JVM, so the before and after hooks
 * snapshot the adapter's claim list and resolved winner by reflection. They strip the claims down
 * to the mod's own, then restore both afterwards, so a claim registered by one test cannot leak
 * into the next. The career-offer test calls the policy directly, with no server.
 */
package com.allerel.sapience.server;

import static com.allerel.sapience.server.VillagerJobs.brain;
import static com.allerel.sapience.server.VillagerJobs.remembers;
import static com.allerel.sapience.server.VillagerJobs.stepTo;
import static com.allerel.sapience.server.VillagerJobs.villagers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.api.TradeAuthorityAdapter;
import com.allerel.sapience.api.TradeAuthorityAdapter.Authority;
import com.allerel.sapience.api.TradeAuthorityAdapter.Claim;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.village.CareerOfferPolicy;
import com.allerel.sapience.villager.village.VillageManager.VillageRole;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.impl.launch.ServerHost;
import net.minecraft.class_1646;
import net.minecraft.class_1802;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: right-clicking a villager talks, gives with sneak, and defers to vanilla when trade authority is vanilla's. */
class InteractionJobTest {

    /**
     * Snapshots taken before each test and put back after it, so other test classes in the same
     * JVM find the adapter as it was; the winner may be null.
     */
    private List<Claim> savedClaims;
    private Object savedWinner;

    /**
     * Trade authority is frozen by its first resolution, for the whole JVM. Each test here starts as a fresh
     * game would (only the mod's own claim, nothing resolved) and puts back what it found.
     */
    @BeforeEach
    void freshTradeAuthority() throws ReflectiveOperationException {
        // A copy, not the live list: restoreTradeAuthority clears the live list before refilling
        // it, which would otherwise empty the snapshot too.
        savedClaims = new ArrayList<>(claims());
        savedWinner = winnerField().get(null);
        // Only claims owned by sapiencelv survive, so a claim left by another test class cannot
        // win the resolution here.
        claims().removeIf(c -> !c.owner().equals("sapiencelv"));
        // With no resolved value the next resolution runs afresh, so a test that registers a
        // claim, as the vanilla one does, must do it before the server starts.
        winnerField().set(null, null);
    }

    @AfterEach
    void restoreTradeAuthority() throws ReflectiveOperationException {
        // The adapter's own list object is emptied and refilled rather than the field being
        // reassigned, so the adapter keeps holding the same list.
        claims().clear();
        claims().addAll(savedClaims);
        winnerField().set(null, savedWinner);
    }

    @SuppressWarnings("unchecked")
    private static List<Claim> claims() throws ReflectiveOperationException {
        // The private static CLAIMS list is read by reflection; the reference returned is the
        // adapter's own list, so changes made through it change what resolution sees.
        Field field = TradeAuthorityAdapter.class.getDeclaredField("CLAIMS");
        field.setAccessible(true);
        return (List<Claim>) field.get(null);
    }

    private static Field winnerField() throws ReflectiveOperationException {
        // The Field itself is returned so callers can both read and write the static resolved
        // value; get(null) and set(null, ...) work because the field is static.
        Field field = TradeAuthorityAdapter.class.getDeclaredField("resolved");
        field.setAccessible(true);
        return field;
    }

    @Test
    void rightClickTalksAndASneakingClickGives(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.tick(20);
            class_1646 villager = villagers(host).get(0);
            UUID player = host.player().method_5667();
            stepTo(host, villager);
            List<String> printed = host.runCommand("use " + villager.method_5667() + " air");
            assertTrue(printed.get(printed.size() - 1).endsWith(": SUCCESS"), printed::toString);
            // The relationship is fetched once and read again after later clicks and the gift, so
            // these assertions treat it as the object the brain keeps updating.
            Relationship rel = brain(villager).getSocialNetwork().get(player);
            assertEquals(1, rel.getInteractionCount(), "the greeting counted as a contact");

            // A second click within 200 ticks is pestering: no second greeting.
            host.runCommand("use " + villager.method_5667() + " air");
            assertEquals(1, rel.getInteractionCount());

            // Four bread, then the sneaking use hands over one, which leaves the 3 counted below.
            host.runCommand("give bread 4");
            host.runCommand("sneak on");
            // Disposition is sampled just before the gift, so the comparison measures the gift
            // alone.
            float before = rel.getOverallDisposition();
            printed = host.runCommand("use " + villager.method_5667() + " bread");
            assertTrue(printed.get(printed.size() - 1).contains("(sneaking)"), printed::toString);
            assertEquals(3, host.player().method_6047().method_7947(), "one bread was handed over");
            assertTrue(remembers(villager, Memory.EventKind.RECEIVED_GIFT, player));
            assertTrue(rel.getOverallDisposition() > before, "the gift warmed the villager");
        } finally {
            host.stop();
        }
    }

    @Test
    void vanillaTradingRunsWhenAnotherProviderHoldsTradeAuthority(@TempDir Path gameDir) {
        // Another mod registers its claim while the game loads, before the first resolution.
        TradeAuthorityAdapter.register("tradeshop", 5, Authority.VANILLA);
        // The tradeshop claim at priority 5 is registered after the BeforeEach reset and before
        // start, so it is present when authority first resolves; restoreTradeAuthority removes it
        // afterwards.
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.tick(20);
            class_1646 villager = villagers(host).get(0);
            stepTo(host, villager);
            List<String> printed = host.runCommand("use " + villager.method_5667() + " air");
            // Vanilla's interactMob: a villager without offers shakes its head, the click is consumed.
            assertEquals(1, printed.size(), printed::toString);
            assertTrue(printed.get(0).endsWith(": CONSUME"), printed::toString);
            // Null rather than a zero count: no relationship entry exists for the player at all.
            assertNull(brain(villager).getSocialNetwork().get(host.player().method_5667()), "the brain was not involved");
        } finally {
            host.stop();
        }
    }

    @Test
    void aCareerOfferNeedsTrustAptitudeAVacancyAndAFreshOffer() {
        // Both time arguments are equal, so each offer is fresh; only the last case moves the
        // first time one tick past OFFER_LIFETIME_TICKS beyond the second.
        long now = 100_000L;
        // A citizen passes at 0.15 and 0.25, while a miner fails at those values but passes at
        // 0.35 and 0.45, so a villager already holding a role needs higher values in those two
        // places.
        assertTrue(CareerOfferPolicy.eligible(VillageRole.FARMER, VillageRole.CITIZEN, 0.15F, 0.0F, false, 0.25F, true, now, now));
        assertFalse(CareerOfferPolicy.eligible(VillageRole.FARMER, VillageRole.MINER, 0.15F, 0.0F, false, 0.25F, true, now, now),
                "a villager with a trade asks for more trust");
        assertTrue(CareerOfferPolicy.eligible(VillageRole.FARMER, VillageRole.MINER, 0.35F, 0.0F, false, 0.45F, true, now, now));
        assertFalse(CareerOfferPolicy.eligible(VillageRole.FARMER, VillageRole.CITIZEN, 0.9F, 0.0F, false, 0.9F, false, now, now),
                "no vacancy");
        // Only the change from 0.0 to 0.31 separates this case from an eligible one, so 0.31 in
        // that place blocks the offer.
        assertFalse(CareerOfferPolicy.eligible(VillageRole.FARMER, VillageRole.CITIZEN, 0.9F, 0.31F, false, 0.9F, true, now, now),
                "a grudge");
        assertFalse(CareerOfferPolicy.eligible(VillageRole.FARMER, VillageRole.LEADER, 0.9F, 0.0F, false, 0.9F, true, now, now),
                "the leader keeps leading");
        assertFalse(CareerOfferPolicy.eligible(VillageRole.FARMER, VillageRole.CITIZEN, 0.9F, 0.0F, false, 0.9F, true,
                now + CareerOfferPolicy.OFFER_LIFETIME_TICKS + 1, now), "an offer too old");
        // One item constant maps to FARMER and another maps to no role at all, null.
        assertEquals(VillageRole.FARMER, CareerOfferPolicy.roleFor(class_1802.field_8609));
        assertNull(CareerOfferPolicy.roleFor(class_1802.field_8229));
    }
}
