/*
 * Record of one finished trade between a and b. The methods other and escrowFor treat any UUID
 * that is not a as b, and escrowFor returns a copy of the bytes.
 */
package dev.dramemex.dusktrade;

import java.math.BigDecimal;
import java.util.UUID;

public record CompletedTrade(
        UUID id, String shortId, UUID a, UUID b, long completedAt,
        byte[] escrowA, byte[] escrowB, BigDecimal moneyA, BigDecimal moneyB) {
    public UUID other(UUID player) { return player.equals(a) ? b : a; }
    public byte[] escrowFor(UUID player) { return player.equals(a) ? escrowA.clone() : escrowB.clone(); }
}
