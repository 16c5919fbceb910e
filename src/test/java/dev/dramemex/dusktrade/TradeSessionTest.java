/*
 * Drives TradeSession directly. A confirmation from each side takes the state through A_CONFIRMED
 * to LOCKED, any offer change drops both confirmations, money is checked when it is set, and
 * COMMITTING blocks changes until recovery.
 */
package dev.dramemex.dusktrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The confirm, lock and commit rules of a trade. */
class TradeSessionTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own players and a fresh
     * session.
     */
    private final UUID a = UUID.randomUUID(), b = UUID.randomUUID();
    private final TradeSession session = new TradeSession(a, b);

    @Test
    void bothConfirmationsLockAndWithdrawingOneUnlocks() {
        session.toggleConfirmation(a);
        assertEquals(TradeState.A_CONFIRMED, session.state());
        session.toggleConfirmation(b);
        assertEquals(TradeState.LOCKED, session.state());
        // Withdrawing b's confirmation drops LOCKED back to A_CONFIRMED.
        session.toggleConfirmation(b);
        assertEquals(TradeState.A_CONFIRMED, session.state());
        assertFalse(session.confirmed(b));
        session.toggleConfirmation(b);
        assertThrows(IllegalArgumentException.class, () -> session.toggleConfirmation(UUID.randomUUID()));
    }

    @Test
    void changingAnOfferClearsBothConfirmations() {
        session.confirm(a);
        session.replaceOffer(b, 5, new EscrowItem(5, new byte[0]));
        assertEquals(TradeState.EDITING, session.state());
        assertFalse(session.confirmed(a));
        session.confirm(a);
        session.replaceMoney(b, new BigDecimal("1.5"));
        // 1.5 is stored at scale two, as 1.50.
        assertEquals(new BigDecimal("1.50"), session.moneyFor(b));
        assertFalse(session.confirmed(a));
    }

    @Test
    void moneyNeedsTwoDecimalsAtMostAndNoSign() {
        // 1.005 cannot be held at two decimals without rounding, so it throws instead.
        assertThrows(ArithmeticException.class, () -> session.replaceMoney(a, new BigDecimal("1.005")));
        assertThrows(IllegalArgumentException.class, () -> session.replaceMoney(a, new BigDecimal("-1")));
        assertEquals(BigDecimal.ZERO, session.moneyFor(a));
    }

    @Test
    void aCommittingTradeCanNeitherChangeNorBeCancelled() {
        session.confirm(a);
        session.confirm(b);
        session.committing();
        assertThrows(IllegalStateException.class, () -> session.replaceOffer(a, 0, null));
        assertThrows(IllegalStateException.class, () -> session.cancel("late"));
        // Recovery is still allowed from COMMITTING, and the later cancel changes neither the
        // state nor the reason.
        session.recovery("stopped");
        session.cancel("after the end");
        assertEquals(TradeState.RECOVERY, session.state());
        assertEquals("stopped", session.reason());
    }
}
