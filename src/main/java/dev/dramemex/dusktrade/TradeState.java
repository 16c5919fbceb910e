/*
 * Defines the lifecycle states of a trade and which moves between them are allowed.
 */
package dev.dramemex.dusktrade;

import java.util.EnumSet;

public enum TradeState {
    EDITING,
    A_CONFIRMED,
    B_CONFIRMED,
    LOCKED,
    COMMITTING,
    COMPLETED,
    CANCELLED,
    RECOVERY;

    public boolean canTransitionTo(TradeState target) {
        // This check runs before the switch, so even a terminal state may move to itself.
        if (this == target) {
            return true;
        }
        return switch (this) {
            case EDITING -> EnumSet.of(A_CONFIRMED, B_CONFIRMED, CANCELLED, RECOVERY).contains(target);
            // From any other state, LOCKED can be reached only through a confirmed state, not from
            // EDITING.
            case A_CONFIRMED, B_CONFIRMED -> EnumSet.of(EDITING, LOCKED, CANCELLED, RECOVERY).contains(target);
            case LOCKED -> EnumSet.of(EDITING, COMMITTING, CANCELLED, RECOVERY).contains(target);
            // Once committing begins, the trade can no longer be edited or cancelled.
            case COMMITTING -> EnumSet.of(COMPLETED, RECOVERY).contains(target);
            case COMPLETED, CANCELLED, RECOVERY -> false;
        };
    }

    public boolean terminal() {
        return this == COMPLETED || this == CANCELLED || this == RECOVERY;
    }
}
