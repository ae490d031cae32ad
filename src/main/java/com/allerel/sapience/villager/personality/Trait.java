package com.allerel.sapience.villager.personality;

import java.util.ArrayList;
import java.util.List;

/**
 * A personality trait derived from the villager's Big Five. Traits are computed
 * on demand (never stored) so they always track the villager's current
 * personality, including slow drift. Each trait carries a full label
 * ("Born Leader") and a shorter epithet ("the Leader") — naming one is a
 * suggestive summary, not a personality classification.
 */
public enum Trait {
    BRAVE("Brave", "the Brave"),
    COWARDLY("Timid", "the Timid"),
    KIND("Kind", "the Kind"),
    COLD("Cold", "the Cold"),
    DILIGENT("Diligent", "the Diligent"),
    LAZY("Easygoing", "the Easygoing"),
    CURIOUS("Curious", "the Curious"),
    CAUTIOUS("Cautious", "the Cautious"),
    SOCIABLE("Sociable", "the Sociable"),
    SOLITARY("Solitary", "the Solitary"),
    CREATIVE("Creative", "the Maker"),
    HOTHEADED("Hot-headed", "the Hot-Head"),
    EVEN_TEMPERED("Even-tempered", "the Steady"),
    BORN_LEADER("Born Leader", "the Leader");

    public final String label;
    public final String epithet;

    Trait(String label, String epithet) {
        this.label = label;
        this.epithet = epithet;
    }

    /** Derive traits from a personality — these move with personality drift. */
    public static List<Trait> of(Personality p) {
        // The order of these checks sets the order of the list, which describe, title and
        // epithetOf depend on. BRAVE outranks everything and CAUTIOUS comes last.
        List<Trait> t = new ArrayList<>();
        // Each else-if pair is exclusive, so a villager is never both BRAVE and COWARDLY. A value
        // between the two thresholds adds neither trait.
        if (p.getBravery() > 0.72f) t.add(BRAVE); else if (p.getBravery() < 0.30f) t.add(COWARDLY);
        if (p.getAgreeableness() > 0.72f) t.add(KIND); else if (p.getAgreeableness() < 0.28f) t.add(COLD);
        if (p.getWorkEthic() > 0.72f) t.add(DILIGENT); else if (p.getWorkEthic() < 0.30f) t.add(LAZY);
        if (p.getLeadership() > 0.72f) t.add(BORN_LEADER);
        if (p.getCuriosity() > 0.72f) t.add(CURIOUS);
        if (p.getSociability() > 0.72f) t.add(SOCIABLE); else if (p.getSociability() < 0.28f) t.add(SOLITARY);
        if (p.getCreativity() > 0.72f) t.add(CREATIVE);
        // EVEN_TEMPERED is tested first. HOTHEADED needs neuroticism above 0.72 and agreeableness
        // below 0.40, e.g. 0.8 and 0.35.
        if (p.getNeuroticism() < 0.28f) t.add(EVEN_TEMPERED);
        else if (p.getNeuroticism() > 0.72f && p.getAgreeableness() < 0.40f) t.add(HOTHEADED);
        if (p.getAnxietyProneness() > 0.72f) t.add(CAUTIOUS);
        return t;
    }

    /** "Brave, Kind, Sociable" (at most three), or "Unremarkable" for a middling mix. */
    public static String describe(Personality p) {
        List<Trait> t = of(p);
        // A neutral founder (all traits 0.5) has no traits and ends up here. For the same
        // personality, title and epithetOf return null.
        if (t.isEmpty()) return "Unremarkable";
        StringBuilder sb = new StringBuilder();
        int n = Math.min(3, t.size());
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(", ");
            sb.append(t.get(i).label);
        }
        return sb.toString();
    }

    /** Signature trait label, or null if nothing stands out. */
    public static String title(Personality p) {
        List<Trait> t = of(p);
        return t.isEmpty() ? null : t.get(0).label;
    }

    /** Short epithet ("the Brave"), or null if nothing stands out. */
    public static String epithetOf(Personality p) {
        List<Trait> t = of(p);
        return t.isEmpty() ? null : t.get(0).epithet;
    }
}
