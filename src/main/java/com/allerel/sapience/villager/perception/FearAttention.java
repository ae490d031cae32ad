package com.allerel.sapience.villager.perception;

/**
 * Converts a stimulus plus a person's current fear into perceptual salience:
 * fear as a one-sided spotlight on danger, not a global truth modifier.
 *
 * <p>Factual salience answers "how much threat evidence exists?" Subjective
 * attention answers "how much does this person allocate to it?" Fear raises
 * attention to threats and alarming sounds and lowers it for benign stimuli.
 * Ambiguous sounds carry capped confidence.
 */
public final class FearAttention {
    private FearAttention() {}

    /** Paired channels from one stimulus and one fear state. */
    public record Appraisal(float attention, float confidence, boolean cautious) {}

    public static Appraisal appraise(Stimulus stimulus, float fear) {
        // A null stimulus or a NaN or infinite fear yields a zeroed, non-cautious appraisal.
        if (stimulus == null || !Float.isFinite(fear)) return new Appraisal(0f, 0f, false);
        float bounded = clamp01(fear);
        float factual = clamp01(stimulus.getEffectiveSalience());
        boolean uncertain = stimulus.isAlarmingSound();
        boolean hostile = stimulus.isThreatening() || uncertain;
        // At full fear, an alarming sound with factual 0.3 gains 0.22 (to 0.52) and a seen threat
        // gains 0.12. A benign stimulus loses at most 0.08.
        float attention = hostile
                ? clamp01(factual + bounded * (uncertain ? 0.22f : 0.12f))
                : clamp01(factual - bounded * 0.08f);
        // Sound confidence is capped at 0.45 whatever the fear level, so fear raises attention to
        // a sound without raising certainty about it.
        float confidence = uncertain ? Math.min(0.45f, factual) : factual;
        // Cautious is set only for alarming sounds, and only once fear reaches 0.35.
        return new Appraisal(attention, confidence, uncertain && bounded >= 0.35f);
    }

    private static float clamp01(float value) { return Math.max(0f, Math.min(1f, value)); }
}
