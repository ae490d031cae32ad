/*
 * Checks how the adapter picks one winning claim from many: highest priority first, the
 * alphabetically earlier owner on a tie, and a default owner when the list holds only nulls. The
 * second test uses the static registry: a duplicate owner is rejected, and the first resolve
 * freezes registration and fixes the winner.
 */
package com.allerel.sapience.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.allerel.sapience.api.TradeAuthorityAdapter.Authority;
import com.allerel.sapience.api.TradeAuthorityAdapter.Claim;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TradeAuthorityAdapterTest {

    @Test
    void highestPriorityWinsAndTiesGoByOwnerOrder() {
        Claim low = new Claim("zeta", 1, Authority.SAPIENCE);
        Claim high = new Claim("beta", 5, Authority.VANILLA);
        Claim tie = new Claim("alpha", 5, Authority.SAPIENCE);
        // beta and alpha share priority 5, and alpha wins because it sorts first.
        assertEquals(tie, TradeAuthorityAdapter.choose(List.of(low, high, tie)));
        // A list of nulls still yields a claim owned by "sapiencelv".
        assertEquals("sapiencelv", TradeAuthorityAdapter.choose(Arrays.asList(null, null)).owner());
        assertThrows(IllegalArgumentException.class, () -> new Claim(" ", 1, Authority.VANILLA));
    }

    @Test
    void registrationIsFrozenByTheFirstResolution() {
        TradeAuthorityAdapter.register("othermod", 10, Authority.VANILLA);
        assertThrows(IllegalArgumentException.class,
                () -> TradeAuthorityAdapter.register("othermod", 3, Authority.SAPIENCE));
        // After this call, later registrations throw and later resolves return this same claim.
        Claim winner = TradeAuthorityAdapter.resolve();
        assertEquals(Authority.VANILLA, winner.authority());
        assertThrows(IllegalStateException.class,
                () -> TradeAuthorityAdapter.register("late", 99, Authority.SAPIENCE));
        assertEquals(winner, TradeAuthorityAdapter.resolve());
    }
}
