/*
 * Tracks how one entity regards another through trust, affection and respect in -1..1 and
 * familiarity in 0..1, along with an interaction count, a contact time and a tier. Most
 * interaction methods scale by the configured bond speed; onHurt and onBetrayal do not. All of
 * them go through incrementInteraction, which raises familiarity and re-derives the tier from the
 * weighted overall disposition. decayOverTime is meant to be called repeatedly: the first call
 * after an interaction only stamps the contact time, and later calls erode familiarity and
 * affection once contact is old. Tier changes leave an origin for consumePendingShiftFrom, and
 * toNbt and fromNbt round-trip every field, including the betrayal ceiling.
 */
package com.allerel.sapience.villager.social;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.math.ResponseCurve;

import java.util.UUID;

import net.minecraft.class_2487;

public class Relationship {
    private final UUID entityId;
    
    /**
     * Losses use plain clamp, so trust can stay above a lowered cap until the next gain pulls it
     * down: 0.9 drops to 0.4 on betrayal, then to 0.3 on the next gift.
     */
    private float trust;
    private float familiarity;
    private float affection;
    private float respect;
    
    private int interactionCount;
    /**
     * Set only by decayOverTime and noteContact, never by the interaction methods themselves.
     */
    private long lastInteraction;
    private Type type;
    
    public enum Type {
        STRANGER,
        ACQUAINTANCE,
        FRIEND,
        CLOSE_FRIEND,
        RIVAL,
        ENEMY,
        FAMILY,
        ROMANTIC_PARTNER
    }
    
    // ceiling on trust gains; a betrayal lowers it to 0.3 and nothing raises it again
    private float trustCap = 1.0f;
    // cleared by an accepted apology
    private boolean betrayed;

    // tier transition tracking
    private boolean recentlyInteracted;
    /**
     * Holds the tier before the first change since it was last consumed; later changes don't
     * overwrite it, so STRANGER to ACQUAINTANCE to FRIEND reports STRANGER.
     */
    private Type pendingShiftFrom;
    
    public Relationship(UUID entityId) {
        this(entityId, 0.0f);
    }
    
    public Relationship(UUID entityId, float baseTrust) {
        this.entityId = entityId;
        this.trust = clamp(baseTrust);
        this.familiarity = 0.0f;
        this.affection = 0.0f;
        this.respect = 0.0f;
        this.interactionCount = 0;
        this.lastInteraction = 0;
        this.type = Type.STRANGER;
    }

    private static float speed() {
        // Read on every call, so a config change applies to the next interaction.
        return (float) SapienceConfig.get().socialBondSpeed;
    }

    public void onPositiveInteraction(float magnitude) {
        // At speed 1 and magnitude 1: trust rises 0.1, affection 0.08 and respect 0.05, plus the
        // familiarity bump from incrementInteraction.
        magnitude *= speed();
        trust = clampTrust(trust + magnitude * 0.1f);
        affection = clamp(affection + magnitude * 0.08f);
        respect = clamp(respect + magnitude * 0.05f);
        incrementInteraction();
    }

    public void onNegativeInteraction(float magnitude) {
        magnitude *= speed();
        // Losses outweigh gains: the same magnitude costs 0.15 trust but earns only 0.1.
        trust = clamp(trust - magnitude * 0.15f);
        affection = clamp(affection - magnitude * 0.12f);
        respect = clamp(respect - magnitude * 0.08f);
        incrementInteraction();
    }
    
    public void onNeutralInteraction() {
        // Raises familiarity by 0.02 times speed, plus the unscaled 0.01 added in
        // incrementInteraction.
        familiarity = Math.min(1.0f, familiarity + 0.02f * speed());
        incrementInteraction();
    }

    // irreversible trust ceiling after betrayal
    public void onBetrayal() {
        trust = clamp(trust - 0.5f);
        affection = clamp(affection - 0.4f);
        betrayed = true;
        trustCap = Math.min(trustCap, 0.3f);
        incrementInteraction();
    }

    // an accepted apology clears the betrayal flag; the trust ceiling stays
    public void onApologyAccepted(float magnitude) {
        betrayed = false;
        // The gain still passes through clampTrust, so trust stays under the lowered cap.
        onPositiveInteraction(magnitude);
    }
    
    public void onGift(float value) {
        value *= speed();
        trust = clampTrust(trust + value * 0.15f);
        affection = clamp(affection + value * 0.2f);
        incrementInteraction();
    }
    
    public void onHurt(float damage) {
        // Damage is not scaled by speed and is only bounded afterwards; damage 4 alone removes 1.2
        // trust, pinning it at -1.
        trust = clamp(trust - damage * 0.3f);
        affection = clamp(affection - damage * 0.25f);
        respect = clamp(respect - damage * 0.1f);
        incrementInteraction();
    }
    
    private void incrementInteraction() {
        interactionCount++;
        familiarity = Math.min(1.0f, familiarity + 0.01f);
        recentlyInteracted = true;
        // Because the tier is recomputed on every interaction, one interaction can move a
        // relationship across several tiers at once.
        updateType();
    }
    
    public void decayOverTime(long currentTime) {
        // skip decay right after an interaction; just record contact time
        if (recentlyInteracted) {
            lastInteraction = currentTime;
            recentlyInteracted = false;
            return;
        }

        // If currentTime is before lastInteraction, the difference is negative and nothing decays.
        long timeSinceInteraction = currentTime - lastInteraction;

        long decayDelay = 120000;

        if (timeSinceInteraction > decayDelay) {
            // Each qualifying call subtracts 0.00001 from familiarity and multiplies affection by
            // 0.999, so 0.5 becomes 0.4995 and negative affection also shrinks toward zero; trust
            // and respect never decay.
            float decayRate = 0.00001f;

            familiarity = Math.max(0.0f, familiarity - decayRate);
            affection *= 0.999f;

            updateType();
        }
    }
    
    private void updateType() {
        // FAMILY and ROMANTIC_PARTNER, which only setType can assign, are never recalculated and
        // never record a pending shift.
        if (type == Type.FAMILY || type == Type.ROMANTIC_PARTNER) return;

        // capture prior type before transition logic runs
        Type before = type;

        float overall = getOverallDisposition();

        // The familiarity gate comes first: five interactions give familiarity 0.05, so even
        // strong hostility still reads as STRANGER.
        if (familiarity < 0.1f) {
            type = Type.STRANGER;
        } else if (overall < -0.5f) {
            type = Type.ENEMY;
        } else if (overall < -0.2f) {
            type = Type.RIVAL;
        } else if (overall > 0.6f && familiarity > 0.7f && affection > 0.6f) {
            type = Type.CLOSE_FRIEND;
        } else if (overall > 0.3f && familiarity > 0.4f) {
            type = Type.FRIEND;
        } else {
            type = Type.ACQUAINTANCE;
        }

        // record the originating type on first transition
        if (before != type && pendingShiftFrom == null) pendingShiftFrom = before;
    }
    
    public float getOverallDisposition() {
        // The weights sum to 1: trust 0.5, affection 0.4, respect 0.2 and familiarity 0.6 give
        // 0.175 + 0.12 + 0.04 + 0.09 = 0.425, which is FRIEND.
        return (trust * 0.35f + affection * 0.3f + respect * 0.2f + familiarity * 0.15f);
    }
    
    public boolean wouldHelp() {
        return getOverallDisposition() > 0.2f;
    }
    
    public boolean wouldAvoid() {
        // Uses raw trust and affection rather than the overall score, so a relationship can be
        // both avoided and helped.
        return trust < -0.3f || affection < -0.4f;
    }
    
    public boolean wouldDefend() {
        return getOverallDisposition() > 0.5f;
    }
    
    private float clamp(float value) {
        return Math.max(-1.0f, Math.min(1.0f, value));
    }

    // trust climbs only up to trustCap; affection/respect unaffected
    private float clampTrust(float value) {
        // Only the upper bound follows trustCap; the lower bound stays -1.
        return Math.max(-1.0f, Math.min(trustCap, value));
    }

    public boolean wasBetrayed() {
        return betrayed;
    }
    
    // Getters
    public UUID getEntityId() { return entityId; }
    public float getTrust() { return trust; }
    public float getFamiliarity() { return familiarity; }
    public float getAffection() { return affection; }
    public float getRespect() { return respect; }
    public int getInteractionCount() { return interactionCount; }
    public long getLastInteraction() { return lastInteraction; }
    public Type getType() { return type; }

    /** Records the contact time without counting an interaction. */
    public void noteContact(long currentTime) {
        // Clearing the flag means the next decayOverTime measures time from this moment instead of
        // skipping.
        lastInteraction = currentTime;
        recentlyInteracted = false;
    }

    // returns the type this relationship shifted away from, then clears it
    public Type consumePendingShiftFrom() {
        // Returns null when the tier hasn't changed since the last call.
        Type f = pendingShiftFrom;
        pendingShiftFrom = null;
        return f;
    }

    /**
     * Bypasses pendingShiftFrom, and assigning FAMILY or ROMANTIC_PARTNER freezes updateType from
     * then on.
     */
    public void setType(Type type) { this.type = type; }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_25927("id", entityId);
        nbt.method_10548("trust", trust);
        nbt.method_10548("familiarity", familiarity);
        nbt.method_10548("affection", affection);
        nbt.method_10548("respect", respect);
        nbt.method_10569("interactions", interactionCount);
        nbt.method_10544("lastInteraction", lastInteraction);
        nbt.method_10582("type", type.name());
        // persist betrayal ceiling and betrayed flag
        nbt.method_10548("trustCap", trustCap);
        nbt.method_10556("betrayed", betrayed);
        return nbt;
    }

    public static Relationship fromNbt(class_2487 nbt) {
        Relationship r = new Relationship(nbt.method_25926("id"));
        // Clamps stored values back into their normal ranges; trust is not clamped to the restored
        // trustCap.
        r.trust = ResponseCurve.clamp(nbt.method_10583("trust"), -1f, 1f);
        r.familiarity = ResponseCurve.clamp(nbt.method_10583("familiarity"), 0f, 1f);
        r.affection = ResponseCurve.clamp(nbt.method_10583("affection"), -1f, 1f);
        r.respect = ResponseCurve.clamp(nbt.method_10583("respect"), -1f, 1f);
        r.interactionCount = nbt.method_10550("interactions");
        r.lastInteraction = nbt.method_10537("lastInteraction");
        try {
            r.type = Type.valueOf(nbt.method_10558("type"));
        } catch (IllegalArgumentException e) {
            // An unknown or missing type name falls back to ACQUAINTANCE.
            r.type = Type.ACQUAINTANCE;
        }
        // restore trustCap/betrayed; rows without a cap get a full ceiling.
        float tc = nbt.method_10583("trustCap");
        // A NaN cap is treated as missing, and a stored cap is bounded to 0..1.
        r.trustCap = nbt.method_10545("trustCap") && !Float.isNaN(tc)
                ? Math.max(0f, Math.min(1f, tc))
                : 1f;
        r.betrayed = nbt.method_10577("betrayed");
        return r;
    }
}
