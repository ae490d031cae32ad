package com.allerel.sapience.villager.social;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_2487;
import net.minecraft.class_2499;

/**
 * Manages all social relationships for a villager.
 */
public class SocialNetwork {

    private final Map<UUID, Relationship> relationships = new HashMap<>();

    // Výchozí důvěra každého nového vztahu k neznámému. 0.0 = žádný prior.
    private float strangerBaseTrust = 0.0f;
    /**
     * Applies only to relationships created after the call; existing ones keep their trust.
     */
    public void setStrangerBaseTrust(float baseTrust) { this.strangerBaseTrust = baseTrust; }

    /**
     * Null when no relationship reaches the threshold in recalculateNotables.
     */
    private UUID bestFriend;
    private UUID worstEnemy;

    // ==================== ZÍSKÁNÍ VZTAHŮ ====================

    /** Získá nebo vytvoří vztah s entitou. */
    public Relationship getOrCreate(UUID entityId) {
        return relationships.computeIfAbsent(entityId, id -> new Relationship(id, strangerBaseTrust));
    }

    /** Získá vztah nebo null. */
    public Relationship get(UUID entityId) {
        return relationships.get(entityId);
    }

    // ==================== AKTUALIZACE ====================

    /** Aktualizuje všechny vztahy (časový rozpad). */
    public void tick(long currentTime) {
        for (Relationship r : relationships.values()) {
            r.decayOverTime(currentTime);
        }
        // Remove distant strangers and update notable relationships
        relationships.values().removeIf(r -> r.getFamiliarity() < 0.01f && r.getInteractionCount() < 2);
        recalculateNotables();
        // Pokud map přesáhne MAX_RELATIONSHIPS, evikuj nejméně relevantní vztahy (nejnižší |disposition| * familiarity).
        enforceCap();
    }

    /**
     * Bounds the size of a villager's social network.
     *
     * <p>We evict the entries with the smallest |disposition| * familiarity score (the ones that
     * matter least for decision-making). Family, partner, best friend and worst enemy are
     * never evicted.</p>
     */
    private static final int MAX_RELATIONSHIPS = 128;

    private void enforceCap() {
        if (relationships.size() <= MAX_RELATIONSHIPS) return;
        // Build eviction candidate list — skip protected types and notable-relationship UUIDs.
        java.util.List<Relationship> evictable = new java.util.ArrayList<>();
        for (Relationship r : relationships.values()) {
            Relationship.Type t = r.getType();
            if (t == Relationship.Type.FAMILY || t == Relationship.Type.ROMANTIC_PARTNER) continue;
            java.util.UUID id = r.getEntityId();
            if (id.equals(bestFriend) || id.equals(worstEnemy)) continue;
            evictable.add(r);
        }
        // The excess is counted over all entries but taken only from evictable ones, so protected
        // entries can keep the map above the cap.
        int over = relationships.size() - MAX_RELATIONSHIPS;
        // Score example: disposition -0.5 with familiarity 0.4 gives 0.2; strong feelings of
        // either sign survive, and ties fall to the smaller UUID.
        evictable.sort(java.util.Comparator.comparingDouble(
                (Relationship r) -> Math.abs(r.getOverallDisposition()) * r.getFamiliarity()
        ).thenComparing(Relationship::getEntityId));
        for (int i = 0; i < over && i < evictable.size(); i++) {
            relationships.remove(evictable.get(i).getEntityId());
        }
    }

    /** Přepočítá nejlepšího přítele a nejhoršího nepřítele.
     *
     * <p>Nejvyšší / nejnižší disposition, při rovnosti rozhoduje menší UUID.</p>
     */
    private void recalculateNotables() {
        bestFriend = null;
        worstEnemy = null;
        // Sentinels lie outside any disposition in (-2, 2), so the first entry replaces them.
        float bestDisp = -2.0f;
        float worstDisp = 2.0f;

        for (Map.Entry<UUID, Relationship> entry : relationships.entrySet()) {
            float disp = entry.getValue().getOverallDisposition();
            UUID id = entry.getKey();
            // On equal disposition the smaller UUID wins, so the result does not depend on HashMap
            // order.
            if (disp > bestDisp || (disp == bestDisp && (bestFriend == null
                    || id.compareTo(bestFriend) < 0))) {
                bestDisp = disp;
                bestFriend = id;
            }
            if (disp < worstDisp || (disp == worstDisp && (worstEnemy == null
                    || id.compareTo(worstEnemy) < 0))) {
                worstDisp = disp;
                worstEnemy = id;
            }
        }

        // A best friend needs disposition of at least 0.1.
        if (bestDisp < 0.1f) bestFriend = null;
        // A worst enemy needs disposition of at most -0.1.
        if (worstDisp > -0.1f) worstEnemy = null;
    }

    // ==================== DOTAZY ====================

    /** Všechny přátelé (Friend + CloseFriend). */
    public List<Relationship> getFriends() {
        // descending by disposition, UUID tiebreak
        return relationships.values().stream()
                .filter(r -> r.getType() == Relationship.Type.FRIEND || r.getType() == Relationship.Type.CLOSE_FRIEND)
                .sorted(FRIEND_ORDER)
                .collect(Collectors.toList());
    }

    /** Všichni nepřátelé (Enemy + Rival). */
    public List<Relationship> getEnemies() {
        return relationships.values().stream()
                .filter(r -> r.getType() == Relationship.Type.ENEMY || r.getType() == Relationship.Type.RIVAL)
                .sorted(ENEMY_ORDER)
                .collect(Collectors.toList());
    }

    /** Vztahy daného typu seřazené podle UUID. */
    public List<Relationship> getByType(Relationship.Type type) {
        return relationships.values().stream()
                .filter(r -> r.getType() == type)
                .sorted(UUID_ORDER)
                .collect(Collectors.toList());
    }

    public UUID getBestFriend() { return bestFriend; }
    public UUID getWorstEnemy() { return worstEnemy; }
    public int getRelationshipCount() { return relationships.size(); }

    /** One tier transition of a relationship. */
    public record TierShift(UUID otherId, Relationship.Type from, Relationship.Type to) {}

    /** Drains the tier transitions recorded since the last call. */
    public List<TierShift> drainTierShifts() {
        // The list is created only when a shift exists; otherwise the immutable List.of() is
        // returned.
        List<TierShift> out = null;
        for (Relationship r : relationships.values()) {
            Relationship.Type from = r.consumePendingShiftFrom();
            if (from == null) continue;
            if (out == null) out = new ArrayList<>();
            out.add(new TierShift(r.getEntityId(), from, r.getType()));
        }
        if (out == null) return List.of();
        // deterministic order, independent of map layout
        out.sort(java.util.Comparator.comparing(TierShift::otherId));
        return out;
    }

    /** Průměrná důvěra ke všem vztahům. */
    public float getAverageTrust() {
        if (relationships.isEmpty()) return 0f;
        return (float) relationships.values().stream()
                .mapToDouble(Relationship::getTrust)
                .average().orElse(0);
    }

    /** Sociální spokojenost (0-1). */
    public float getSocialSatisfaction() {
        // Based on number and quality of friends
        List<Relationship> friends = getFriends();
        if (friends.isEmpty()) return 0f;
        // Each friend adds 0.2 on top of the average disposition, e.g. three friends averaging 0.5
        // give 1.1, capped at 1.
        return Math.min(1f, friends.size() * 0.2f + (float) friends.stream()
                .mapToDouble(Relationship::getOverallDisposition)
                .average().orElse(0));
    }

    /** Ví villager o entitě? */
    public boolean knowsEntity(UUID entityId) {
        Relationship r = relationships.get(entityId);
        // A stored relationship with familiarity of 0.05 or less still counts as unknown.
        return r != null && r.getFamiliarity() > 0.05f;
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        class_2499 list = new class_2499();
        // Serialize in stable UUID order.
        for (Relationship r : relationships.values().stream().sorted(UUID_ORDER).toList()) {
            list.add(r.toNbt());
        }
        nbt.method_10566("relationships", list);
        // Notable UUIDs are not persisted; they are recomputed on load.
        return nbt;
    }

    public static SocialNetwork fromNbt(class_2487 nbt) {
        SocialNetwork network = new SocialNetwork();
        network.loadFromNbt(nbt);
        return network;
    }

    public void loadFromNbt(class_2487 nbt) {
        relationships.clear();
        class_2499 list = nbt.method_10554("relationships", 10);
        for (int i = 0; i < list.size(); i++) {
            // Any exception skips only that row; the rest of the network still loads.
            try {
                Relationship r = Relationship.fromNbt(list.method_10602(i));
                relationships.put(r.getEntityId(), r);
            } catch (Exception ignored) { }
        }
        // Notable IDs are recomputed from the loaded values.
        recalculateNotables();
        // Enforce the capacity on loaded saves.
        enforceCap();
    }

    // Deterministic orderings with UUID tiebreak.
    private static final Comparator<Relationship> UUID_ORDER = Comparator.comparing(Relationship::getEntityId);
    /**
     * Highest disposition comes first.
     */
    private static final Comparator<Relationship> FRIEND_ORDER =
            Comparator.comparingDouble(Relationship::getOverallDisposition).reversed()
                    .thenComparing(Relationship::getEntityId);
    private static final Comparator<Relationship> ENEMY_ORDER =
            Comparator.comparingDouble(Relationship::getOverallDisposition)
                    .thenComparing(Relationship::getEntityId);
}
