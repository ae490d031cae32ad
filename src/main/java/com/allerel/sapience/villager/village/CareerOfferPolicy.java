/*
 * Decides whether a career offer made with an item is mechanically valid. roleFor maps the offered
 * item to a village role, eligible checks that role against the villager's current role, trust,
 * grudge, aptitude, vacancy and offer age, and scoreAdjustment turns the verdict into a fixed
 * bonus. All methods are static and keep no state.
 */
package com.allerel.sapience.villager.village;

/**
 * Pure rules for a mechanically valid career offer. Eligibility rejects stale
 * or future offers, non-finite values, betrayal and strong grudges.
 */
public final class CareerOfferPolicy {

    /** An offer expires 72,000 ticks after it was made. */
    public static final long OFFER_LIFETIME_TICKS = 72_000L;

    /**
     * Private constructor, so the class is never instantiated.
     */
    private CareerOfferPolicy() {
    }

    /**
     * Matches by item identity, so each item maps to at most one role and any item not listed maps
     * to null.
     */
    public static VillageManager.VillageRole roleFor(net.minecraft.class_1792 item) {
        if (item == null) return null;
        if (item == net.minecraft.class_1802.field_8167
            || item == net.minecraft.class_1802.field_8431
            || item == net.minecraft.class_1802.field_8609
            || item == net.minecraft.class_1802.field_8303
            || item == net.minecraft.class_1802.field_8527
            || item == net.minecraft.class_1802.field_22026) return VillageManager.VillageRole.FARMER;
        // Six items map to MINER, matching the six-item groups for the other tool roles.
        if (item == net.minecraft.class_1802.field_8647
            || item == net.minecraft.class_1802.field_8387
            || item == net.minecraft.class_1802.field_8403
            || item == net.minecraft.class_1802.field_8335
            || item == net.minecraft.class_1802.field_8377
            || item == net.minecraft.class_1802.field_22024) return VillageManager.VillageRole.MINER;
        if (item == net.minecraft.class_1802.field_8406
            || item == net.minecraft.class_1802.field_8062
            || item == net.minecraft.class_1802.field_8475
            || item == net.minecraft.class_1802.field_8825
            || item == net.minecraft.class_1802.field_8556
            || item == net.minecraft.class_1802.field_22025) return VillageManager.VillageRole.WOODCUTTER;
        if (item == net.minecraft.class_1802.field_8876
            || item == net.minecraft.class_1802.field_8776
            || item == net.minecraft.class_1802.field_8699
            || item == net.minecraft.class_1802.field_8322
            || item == net.minecraft.class_1802.field_8250
            || item == net.minecraft.class_1802.field_22023) return VillageManager.VillageRole.BUILDER;
        // Nine items map to WARRIOR, the largest group.
        if (item == net.minecraft.class_1802.field_8091
            || item == net.minecraft.class_1802.field_8528
            || item == net.minecraft.class_1802.field_8371
            || item == net.minecraft.class_1802.field_8845
            || item == net.minecraft.class_1802.field_8802
            || item == net.minecraft.class_1802.field_22022
            || item == net.minecraft.class_1802.field_8102
            || item == net.minecraft.class_1802.field_8399
            || item == net.minecraft.class_1802.field_8255) return VillageManager.VillageRole.WARRIOR;
        return null;
    }

    public static boolean eligible(VillageManager.VillageRole offered,
                                   VillageManager.VillageRole current,
                                   float trust, float grudge,
                                   boolean betrayed,
                                   float aptitude, boolean realVacancy,
                                   long now, long offeredAt) {
        // LEADER, TRADER and CITIZEN can never be offered this way, whatever the stats.
        if (offered == null || offered == VillageManager.VillageRole.LEADER
            || offered == VillageManager.VillageRole.TRADER
            || offered == VillageManager.VillageRole.CITIZEN) return false;
        // A NaN grudge compares false here and is caught by the finiteness check below.
        if (current == VillageManager.VillageRole.LEADER || betrayed || grudge > 0.30F) {
            return false;
        }
        if (!Float.isFinite(trust) || !Float.isFinite(grudge) || !Float.isFinite(aptitude)) return false;
        // Rejects offers from the future and offers older than the lifetime; the boundary is
        // inclusive, so with offeredAt 1000 the offer holds at now 73000 and fails at 73001.
        if (now < offeredAt || now - offeredAt > OFFER_LIFETIME_TICKS) return false;
        // A villager without a role or a CITIZEN needs less trust and aptitude (0.15 and 0.25)
        // than one switching from another role (0.35 and 0.45); a farmer with trust 0.30 fails.
        float requiredTrust = current == null || current == VillageManager.VillageRole.CITIZEN ? 0.15F : 0.35F;
        float requiredAptitude = current == null || current == VillageManager.VillageRole.CITIZEN ? 0.25F : 0.45F;
        return realVacancy && trust >= requiredTrust && aptitude >= requiredAptitude;
    }

    /**
     * Gives a flat 0.35 or nothing, with no partial credit for a near miss.
     */
    public static float scoreAdjustment(boolean eligible) {
        // Bounded score bonus for an eligible offer.
        return eligible ? 0.35F : 0.0F;
    }
}
