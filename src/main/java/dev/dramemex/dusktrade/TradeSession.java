/*
 * Holds the mutable state of one two-player trade: each side's money and slot-keyed escrow items,
 * both confirmation flags, a state and a revision counter. Methods that read or change this state
 * are synchronized on the instance, and every successful change increments revision. Edits are
 * allowed only in EDITING or a one-sided confirmed state, and they reset both confirmations. Two
 * confirmations lead to LOCKED, and later stages go through TradeState.canTransitionTo.
 * persistence() returns a snapshot of everything at once.
 */
package dev.dramemex.dusktrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class TradeSession {
  /**
   * Snapshot for storage, with immutable copies of both escrow maps.
   */
  public record Persistence(UUID id, String shortId, UUID a, UUID b, TradeState state, long revision,
      Instant created, String reason, BigDecimal moneyA, BigDecimal moneyB,
      Map<Integer, EscrowItem> escrowA, Map<Integer, EscrowItem> escrowB) {
  }

  private final UUID id;
  private final UUID a;
  private final UUID b;
  private final String shortId;
  private TradeState state = TradeState.EDITING;
  private long revision;
  private boolean aConfirmed;
  private boolean bConfirmed;
  private BigDecimal aMoney = BigDecimal.ZERO;
  private BigDecimal bMoney = BigDecimal.ZERO;
  private final Map<Integer, EscrowItem> aEscrow = new HashMap<>();
  private final Map<Integer, EscrowItem> bEscrow = new HashMap<>();
  private final Instant created = Instant.now();
  private String reason = "";

  public TradeSession(UUID a, UUID b) {
    // New sessions get a random id and start at revision 0.
    this(a, b, UUID.randomUUID(), 0L);
  }

  private TradeSession(UUID a, UUID b, UUID id, long revision) {
    this.id = Objects.requireNonNull(id);
    this.a = Objects.requireNonNull(a);
    this.b = Objects.requireNonNull(b);
    // The short id is the first eight characters of the UUID string, in upper case.
    this.shortId = id.toString().substring(0, 8).toUpperCase(Locale.ROOT);
    this.revision = revision;
  }

  public UUID id() {
    return id;
  }

  public String shortId() {
    return shortId;
  }

  public UUID a() {
    return a;
  }

  public UUID b() {
    return b;
  }

  public synchronized TradeState state() {
    return state;
  }

  public synchronized long revision() {
    return revision;
  }

  public synchronized boolean involves(UUID player) {
    return a.equals(player) || b.equals(player);
  }

  /**
   * Any player other than a gets b's flag.
   */
  public synchronized boolean confirmed(UUID player) {
    return a.equals(player) ? aConfirmed : bConfirmed;
  }

  public synchronized Map<Integer, EscrowItem> escrowFor(UUID player) {
    // Callers get an immutable copy, so they can't change escrow outside the lock. replaceOffer
    // removes rather than stores null items, so copyOf never meets a null value.
    return Map.copyOf(a.equals(player) ? aEscrow : bEscrow);
  }

  public synchronized BigDecimal moneyFor(UUID player) {
    return a.equals(player) ? aMoney : bMoney;
  }

  public synchronized void replaceMoney(UUID player, BigDecimal amount) {
    requireEditing();
    if (amount == null || amount.signum() < 0) {
      throw new IllegalArgumentException("invalid money");
    }
    // Amounts are kept at two decimals. For example, 1.5 becomes 1.50, but 1.555 would need
    // rounding, so UNNECESSARY throws ArithmeticException.
    amount = amount.setScale(2, RoundingMode.UNNECESSARY);
    if (player.equals(a)) {
      aMoney = amount;
    } else if (player.equals(b)) {
      bMoney = amount;
    } else {
      throw new IllegalArgumentException("not a participant");
    }
    // Any money change clears both confirmations, so a party who had confirmed must confirm again
    // after the other side edits.
    aConfirmed = bConfirmed = false;
    state = TradeState.EDITING;
    revision++;
  }

  public synchronized void replaceOffer(UUID player, int slot, EscrowItem item) {
    requireEditing();
    var escrow = player.equals(a) ? aEscrow : bEscrow;
    // A null item removes that slot's entry instead of storing null.
    if (item == null) escrow.remove(slot);
    else escrow.put(slot, item);
    aConfirmed = bConfirmed = false;
    state = TradeState.EDITING;
    revision++;
  }

  public synchronized void confirm(UUID player) {
    requireEditing();
    if (player.equals(a)) {
      aConfirmed = true;
      // Confirming after the other side has confirmed locks the trade. For example, from
      // B_CONFIRMED, a's confirm moves to LOCKED.
      state = bConfirmed ? TradeState.LOCKED : TradeState.A_CONFIRMED;
    } else if (player.equals(b)) {
      bConfirmed = true;
      state = aConfirmed ? TradeState.LOCKED : TradeState.B_CONFIRMED;
    } else throw new IllegalArgumentException("not a participant");
    revision++;
  }
  public synchronized void toggleConfirmation(UUID player) {
    // From LOCKED, a confirmed participant can withdraw without requireEditing, and the trade
    // falls back to the other side's confirmed state.
    if (state == TradeState.LOCKED) {
      if (player.equals(a) && aConfirmed) { aConfirmed = false; state = TradeState.B_CONFIRMED; revision++; }
      else if (player.equals(b) && bConfirmed) { bConfirmed = false; state = TradeState.A_CONFIRMED; revision++; }
      else throw new IllegalArgumentException("not a participant");
      return;
    }
    requireEditing();
    // Outside LOCKED, an already confirmed player withdraws and any other caller confirms. For
    // example, from A_CONFIRMED, a toggling returns to EDITING.
    if (player.equals(a) && aConfirmed) { aConfirmed = false; state = bConfirmed ? TradeState.B_CONFIRMED : TradeState.EDITING; revision++; }
    else if (player.equals(b) && bConfirmed) { bConfirmed = false; state = aConfirmed ? TradeState.A_CONFIRMED : TradeState.EDITING; revision++; }
    else confirm(player);
  }

  /**
   * The transition is checked first, so if it is illegal the flags stay untouched.
   */
  public synchronized void unlock() { transition(TradeState.EDITING); bConfirmed = aConfirmed = false; }
  public synchronized void committing() { transition(TradeState.COMMITTING); }
  public synchronized void complete() { transition(TradeState.COMPLETED); }
  public synchronized void cancel(String why) {
    // Once terminal, cancel and recovery do nothing and the earlier reason is kept.
    if (state.terminal()) return;
    transition(TradeState.CANCELLED); reason = why;
  }
  public synchronized void recovery(String why) {
    if (state.terminal()) return;
    transition(TradeState.RECOVERY); reason = why;
  }

  public synchronized String reason() { return reason; }
  public Instant created() { return created; }

  public synchronized Persistence persistence() {
    return new Persistence(id, shortId, a, b, state, revision, created, reason,
        aMoney, bMoney, Map.copyOf(aEscrow), Map.copyOf(bEscrow));
  }

  /**
   * Only called from synchronized methods, so it reads state under the instance lock.
   */
  private void requireEditing() {
    if (state != TradeState.EDITING && state != TradeState.A_CONFIRMED
        && state != TradeState.B_CONFIRMED) throw new IllegalStateException("trade is locked");
  }

  private void transition(TradeState next) {
    // An illegal move throws with a "FROM -> TO" message, and revision increases only when the
    // move succeeds.
    if (!state.canTransitionTo(next)) throw new IllegalStateException(state + " -> " + next);
    state = next; revision++;
  }
}
