/*
 * Exercises Storage directly on a SQLite file in a temporary folder. It covers migrating an older
 * trades table, how save handles a second write for the same trade, the two-step claim of mailbox
 * entries, the completion of queued writes on close, and ItemCodec's round trip of an item. Each
 * Storage is closed before Console.query reads the file.
 */
package dev.dramemex.dusktrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Storage's migration, upsert and mailbox rules, and the escrow encoding it keeps. */
class StorageTest {
    @TempDir Path dir;

    private Path database() { return dir.resolve("dusktrade.db"); }

    @Test
    void migrationAddsTheMissingColumnsToAnOldTradesTable() throws Exception {
        try (var connection = DriverManager.getConnection("jdbc:sqlite:" + database())) {
            // This builds a trades table that lacks the money columns and holds one row.
            connection.createStatement().executeUpdate("CREATE TABLE trades (trade_id VARCHAR(36) PRIMARY KEY, short_id VARCHAR(16), player_a VARCHAR(36), player_b VARCHAR(36), "
                    + "state VARCHAR(24), revision BIGINT, created_at BIGINT, reason TEXT, escrow_a BLOB, escrow_b BLOB)");
            connection.createStatement().executeUpdate("INSERT INTO trades(trade_id, state) VALUES('old', 'COMPLETED')");
        }
        // Opening the file twice shows that migration can run over an already migrated file
        // without adding a second version row.
        new Storage(database(), "", "", "").close();
        new Storage(database(), "", "", "").close();
        assertEquals("0", Console.query(database(), "SELECT money_b FROM trades WHERE trade_id = 'old'"));
        assertEquals("1", Console.query(database(), "SELECT COUNT(*) FROM schema_version"));
        assertEquals("idx_trades_state_a_created", Console.query(database(), "SELECT name FROM sqlite_master WHERE name = 'idx_trades_state_a_created'"));
    }

    @Test
    void saveKeepsTheFirstPlayersAndAuditsEachWrite() throws Exception {
        TradeSession session = new TradeSession(UUID.randomUUID(), UUID.randomUUID());
        try (Storage storage = new Storage(database(), null, null, null)) {
            storage.save(session.persistence(), new byte[0], new byte[0], "CREATED").join();
            var first = session.persistence();
            // The second save for the same id carries different players, short id, state and
            // money.
            storage.save(new TradeSession.Persistence(first.id(), "OTHER", UUID.randomUUID(), UUID.randomUUID(), TradeState.CANCELLED, 7, Instant.now(), "why",
                    BigDecimal.ONE, BigDecimal.ZERO, Map.of(), Map.of()), new byte[0], new byte[0], "CANCEL").join();
        }
        // The original player_a and short id remain, while the state becomes CANCELLED and money_a
        // becomes 1 from BigDecimal.ONE.
        assertEquals(session.a() + " " + session.shortId() + " CANCELLED 1", Console.query(database(), "SELECT player_a || ' ' || short_id || ' ' || state || ' ' || money_a FROM trades"));
        // Each save adds one audit row.
        assertEquals("2", Console.query(database(), "SELECT COUNT(*) FROM trade_audit"));
    }

    @Test
    void claimTakesPendingMailOnceAndFinishClaimDeliversOnlyWhatWasClaimed() throws Exception {
        UUID owner = UUID.randomUUID(), claimed = UUID.randomUUID(), later = UUID.randomUUID();
        try (Storage storage = new Storage(database(), "", "", "")) {
            storage.mailbox(owner, claimed, new byte[] {1}).join();
            assertEquals(List.of(claimed), storage.claim(owner).join().stream().map(Storage.MailEntry::id).toList());
            assertTrue(storage.claim(owner).join().isEmpty());
            storage.mailbox(owner, later, new byte[] {2}).join();
            // The later entry was mailed after the claim, so only the claimed entry becomes
            // DELIVERED, even though both ids are passed.
            storage.finishClaim(List.of(claimed, later)).join();
        }
        assertEquals("DELIVERED", Console.query(database(), "SELECT status FROM mailbox_entries WHERE entry_id = '" + claimed + "'"));
        assertEquals("PENDING", Console.query(database(), "SELECT status FROM mailbox_entries WHERE entry_id = '" + later + "'"));
        // Writes still queued when storage closes are made before it closes.
        try (Storage storage = new Storage(database(), "", "", "")) { for (int i = 0; i < 20; i++) storage.mailbox(owner, UUID.randomUUID(), new byte[] {3}); }
        assertEquals("21", Console.query(database(), "SELECT COUNT(*) FROM mailbox_entries WHERE status = 'PENDING'"));
    }

    @Test
    void escrowSurvivesItsBytesAndACorruptPayloadIsRefused() {
        ItemStack item = new ItemStack(Material.DIAMOND, 7);
        item.editMeta(meta -> meta.displayName(Component.text("Brillo")));
        EscrowItem encoded = ItemCodec.encode(3, item);
        // A cloned payload is a new array, so decode must read the bytes instead of hitting
        // ItemCodec's cache, which matches by payload identity.
        ItemStack decoded = ItemCodec.decode(new EscrowItem(3, encoded.payload().clone()));
        assertTrue(decoded.isSimilar(item) && decoded.getAmount() == 7);
        // Broken YAML and YAML without a usable item both fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ItemCodec.decode(new EscrowItem(0, "{ not: [yaml".getBytes(StandardCharsets.UTF_8))));
        assertThrows(IllegalArgumentException.class, () -> ItemCodec.decode(new EscrowItem(0, "item: 5".getBytes(StandardCharsets.UTF_8))));
    }
}
