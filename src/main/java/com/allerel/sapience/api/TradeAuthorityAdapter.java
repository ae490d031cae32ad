package com.allerel.sapience.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Second-provider ownership guard for villager trade authority. Registration
 *  is explicit and the first resolution freezes a deterministic winner. */
public final class TradeAuthorityAdapter {

    private TradeAuthorityAdapter() {}

    /** Who owns live trade-table mutation. */
    public enum Authority { SAPIENCE, VANILLA }

    /** A provider's claim. */
    public record Claim(String owner, int priority, Authority authority) {
        /**
         * Blank or null owners are rejected here, so register with a null owner fails with
         * IllegalArgumentException rather than in the duplicate check.
         */
        public Claim {
            if (owner == null || owner.isBlank()) throw new IllegalArgumentException("owner");
            Objects.requireNonNull(authority, "authority");
        }
    }

    /**
     * Always present in CLAIMS, so a claim with negative priority can never win. At priority 0,
     * ("other", 0) beats it because "other" sorts before "sapiencelv", while ("vanilla", 0) loses.
     */
    private static final Claim DEFAULT = new Claim("sapiencelv", 0, Authority.SAPIENCE);

    private static final List<Claim> CLAIMS =
            new ArrayList<>(List.of(DEFAULT));
    private static Claim resolved;

    /** Register a provider claim before first resolution. */
    public static synchronized void register(String owner, int priority, Authority authority) {
        // Once resolve has run, the winner is frozen, and any late registration throws instead of
        // silently being ignored.
        if (resolved != null) throw new IllegalStateException("trade authority is already frozen");
        // Owners must be unique, including the built-in "sapiencelv" claim.
        if (CLAIMS.stream().anyMatch(c -> c.owner().equals(owner))) {
            throw new IllegalArgumentException("duplicate trade authority owner: " + owner);
        }
        CLAIMS.add(new Claim(owner, priority, authority));
    }

    /** The single live winner. Highest priority wins; lexical order makes ties deterministic. */
    public static synchronized Claim resolve() {
        // Computed once and cached. Later resolve calls return the same Claim even if choose would
        // now pick differently.
        if (resolved == null) resolved = choose(CLAIMS);
        return resolved;
    }

    /**
     * Pure and unsynchronized; works on any collection given. Null elements are skipped, and an
     * empty, null or all-null input yields DEFAULT. Owner ties use case-sensitive String order, so
     * "Zed" sorts before "abe".
     */
    public static Claim choose(Collection<Claim> claims) {
        if (claims == null || claims.isEmpty()) return DEFAULT;
        return claims.stream().filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(Claim::priority).reversed()
                        .thenComparing(Claim::owner))
                .findFirst().orElse(DEFAULT);
    }
}
