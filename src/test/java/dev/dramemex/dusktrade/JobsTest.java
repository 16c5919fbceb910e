/*
 * Runs each job of the plugin end to end. A server is started through Console in a fresh folder
 * and fed join, command, give, click, chat, wait and view lines, and has checks that the expected
 * parts appear in the output in order. Tests that leave data behind also read the SQLite file
 * through Console.query. FAST makes each countdown stage one tick and drops the request cooldown,
 * and lines puts the shared TRADE opening in front of a test's own steps.
 */
package dev.dramemex.dusktrade;

import static dev.dramemex.dusktrade.Console.TRADE;
import static dev.dramemex.dusktrade.Console.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of the plugin, each run from the stand-in server's console. */
class JobsTest {
    /** Countdown stages one tick apart, so a trade completes quickly. */
    static final String FAST = "trade:\n  countdown-stage-ticks: 1\n  cooldown-seconds: 0\n";
    /**
     * JUnit gives each test a new empty folder, so no config, database or mailbox carries over
     * between tests.
     */
    @TempDir Path dir;

    /** Console lines, given one by one or as arrays. */
    static String[] lines(Object... parts) { return Stream.of(parts).flatMap(part -> part instanceof String[] many ? Stream.of(many) : Stream.of((String) part)).toArray(String[]::new); }

    @Test
    void enableWritesItsFilesAndMigratesTheSchema() throws Exception {
        try (Console console = new Console(dir)) {
            for (String file : List.of("config.yml", "messages.yml", "menus.yml", "storage.yml", "dusktrade.db"))
                assertTrue(Files.exists(console.data(file)), file);
            // One schema_version row shows the migration ran once, and the mailbox table exists
            // but is empty.
            assertEquals("1", console.query("SELECT COUNT(*) FROM schema_version"));
            assertEquals("0", console.query("SELECT COUNT(*) FROM mailbox_entries"));
            // /trade without a target prints its usage, and /tradeadmin is refused because Ana is
            // not op.
            has(console.run("join Ana", "Ana /trade", "Ana /tradeadmin"), "Uso: /trade <", "[Ana] No tienes permiso");
        }
    }

    @Test
    void disableStoresLiveTradesAsRecovery() throws Exception {
        // No try-with-resources here: the server must be stopped before the row is read, and
        // stopping is what leaves the open trade as RECOVERY.
        Console console = new Console(dir);
        console.run(TRADE);
        console.close();
        assertEquals("RECOVERY", Console.query(console.data("dusktrade.db"), "SELECT state FROM trades"));
    }

    @Test
    void requestReachesTheTargetWithButtonsAndASound() throws Exception {
        try (Console console = new Console(dir)) {
            has(console.run("join Ana", "join Beto", "Ana /trade Beto", "wait 2"), "[Ana] ⏵ DuskTrade | Solicitud enviada a Beto.",
                    "[Beto sound] BLOCK_NOTE_BLOCK_PLING", "[Beto] ⏵ DuskTrade | Ana quiere comerciar contigo. [Aceptar] | [Rechazar]");
        }
    }

    @Test
    void acceptOpensTheMenuForBoth() throws Exception {
        try (Console console = new Console(dir)) {
            has(console.run(TRADE), "[Beto] ⏵ DuskTrade | Solicitud aceptada.", "[Ana menu] Comercio #", "[Beto menu] Comercio #");
            // The first accept used up the request, so this one finds none.
            has(console.run("Beto /trade accept"), "La solicitud no existe o ha caducado.");
        }
    }

    @Test
    void denyDropsTheRequest() throws Exception {
        try (Console console = new Console(dir)) {
            has(console.run("join Ana", "join Beto", "Ana /trade Beto", "Beto /trade deny", "Beto /trade accept", "Beto /trade deny"),
                    "Solicitud rechazada.", "La solicitud no existe o ha caducado.", "No tienes solicitudes pendientes.");
        }
    }

    @Test
    void toggleTurnsRequestsOffThenOn() throws Exception {
        try (Console console = new Console(dir, FAST)) {
            has(console.run("join Ana", "join Beto", "Beto /trade toggle", "Ana /trade Beto", "Beto /trade toggle", "Ana /trade Beto"),
                    "[Beto] ⏵ DuskTrade | Ya no recibirás solicitudes", "[Ana] ⏵ DuskTrade | Ese jugador no acepta solicitudes",
                    "[Beto] ⏵ DuskTrade | Vuelves a recibir solicitudes", "[Ana] ⏵ DuskTrade | Solicitud enviada a Beto.");
        }
    }

    @Test
    void offeredItemsShowOnBothSidesAndTheLimitRefusesMore() throws Exception {
        try (Console console = new Console(dir, "trade:\n  max-offer-items: 1\n")) {
            // Slots 54 and 55 are Ana's inventory slots 0 and 1, as her view shows. The first
            // shift-click moves DIAMOND*5 into offer slot 0, which Beto sees at 5. Click 0 lifts
            // it onto the cursor and empties the offer, and shift-click 55 moves STONE*2 into slot
            // 0. Click 1 would add a second item, so the limit of 1 refuses it and the diamonds
            // stay on the cursor.
            String out = console.run(lines(TRADE, "Ana give DIAMOND 5", "Ana give STONE 2", "Ana click 54 shift", "wait 2", "Ana view", "Beto view",
                    "Ana click 0", "Ana click 55 shift", "Ana click 1", "wait 2", "Ana view"));
            has(out, "[Ana view] Comercio", "0=DIAMOND*5", "[Ana view] inventory: 1=STONE*2", "[Beto view] Comercio", "5=DIAMOND*5",
                    "Solo puedes ofrecer 1 objetos.", "[Ana view] Comercio", "0=STONE*2", "[Ana view] inventory: empty; cursor: DIAMOND*5");
        }
    }

    @Test
    void offeredMoneyShowsForBothWithoutReachingChat() throws Exception {
        try (Console console = new Console(dir)) {
            // Click 46 opens a chat prompt. The typed 12.5 becomes the offer, and the reopened
            // menu shows $12.50 on Ana's button 46 and on the partner's button 52.
            String out = console.run(lines(TRADE, "eco Ana 100", "Ana click 46", "Ana chat 12.5", "wait 3", "Ana view", "Beto view"));
            has(out, "Escribe en el chat cuánto dinero ofreces, o cancelar", "Ahora ofreces $12.50.", "[Ana menu] Comercio",
                    "46=EMERALD_BLOCK*1(Tu dinero: $12.50)", "52=EMERALD_BLOCK*1(Su dinero: $12.50)");
            // A broadcast line would read <Ana> 12.5, so its absence shows the chat line was held
            // back.
            assertFalse(out.contains("<Ana> 12.5"), out);
        }
    }

    @Test
    void bothConfirmingCountsDownThenSwapsItemsAndMoney() throws Exception {
        try (Console console = new Console(dir, FAST)) {
            // Click 48 is each side's confirm button. FAST's one-tick stages let wait 20 cover the
            // three-step countdown and the swap.
            String out = console.run(lines(TRADE, "eco Ana 100", "Ana give DIAMOND 5", "Beto give GOLD_INGOT 10", "Ana click 54 shift", "Beto click 54 shift",
                    "Ana click 46", "Ana chat 10", "wait 3", "Ana click 48", "Beto click 48", "wait 20", "Ana view", "Beto view", "eco Ana", "eco Beto"));
            // Ana starts at $100.00 and gives $10.00, so she ends at $90.00 and Beto at $10.00.
            // Each side's stack arrives in the other's slot 0.
            has(out, "[Ana actionbar] El comercio se completa en 3", "[Ana actionbar] El comercio se completa en 2", "[Ana sound] BLOCK_AMETHYST_BLOCK_PLACE 1.0 1.35",
                    "[Ana actionbar] El comercio se completa en 1", "[Ana] ⏵ DuskTrade | Comercio completado.", "[Ana] ⏵ DuskTrade | Dinero: no recibiste dinero | entregaste $10.00",
                    "[Beto] ⏵ DuskTrade | Dinero: recibiste $10.00", "[Ana actionbar] Comercio completado", "[Ana view] no menu", "inventory: 0=GOLD_INGOT*10",
                    "[Beto view] no menu", "inventory: 0=DIAMOND*5", "[eco] Ana $90.00", "[eco] Beto $10.00");
            assertEquals("COMPLETED", console.query("SELECT state FROM trades"));
        }
    }

    @Test
    void statusButtonTellsTheItemLimit() throws Exception {
        try (Console console = new Console(dir)) {
            has(console.run(lines(TRADE, "Ana click 49")), "[Ana] ⏵ DuskTrade | Pon hasta 20 objetos");
        }
    }

    @Test
    void cancelTellsBothAndReturnsTheEscrow() throws Exception {
        try (Console console = new Console(dir)) {
            // The diamonds are in escrow when the cancel comes, so finding them back in Ana's slot
            // 0 shows the escrow was returned.
            String out = console.run(lines(TRADE, "Ana give DIAMOND 5", "Ana click 54 shift", "wait 2", "Ana /trade cancel", "wait 3", "Ana view"));
            has(out, "[Ana actionbar] Comercio cancelado: un participante lo canceló", "[Beto actionbar] Comercio cancelado: un participante lo canceló",
                    "[Ana view] no menu", "inventory: 0=DIAMOND*5");
            assertEquals("CANCELLED", console.query("SELECT state FROM trades"));
        }
    }

    @Test
    void claimHandsOverTheMailboxAndKeepsWhatDoesNotFit() throws Exception {
        try (Console console = new Console(dir)) {
            // Beto escrows two full stacks and then quits, so the trade ends while he is offline
            // and his stacks go to the mailbox, to be claimed after he rejoins.
            console.run(lines(TRADE, "Beto give DIAMOND 64", "Beto give GOLD_INGOT 64", "Beto click 54 shift", "Beto click 55 shift", "wait 2", "Beto quit", "wait 5", "join Beto"));
            // 35 full stacks of STONE leave a single free slot in Beto's 36 storage slots.
            console.run(Stream.generate(() -> "Beto give STONE 64").limit(35).toArray(String[]::new));
            // The first claim reports a full inventory, and the view shows slot 35 now in use.
            has(console.run("Beto /trade claim", "wait 5", "Beto view"), "Tu inventario está lleno", "35=");
            // Slot 0 is emptied through the server API, which makes room for what the first claim
            // kept back.
            Bukkit.getPlayerExact("Beto").getInventory().setItem(0, null);
            String out = console.run("Beto /trade claim", "wait 5", "Beto view");
            has(out, "Reclamaste 1 entregas del buzón.", "[Beto view] inventory: 0=");
            assertTrue(out.contains("DIAMOND*64") && out.contains("GOLD_INGOT*64"), out);
            assertEquals("0", console.query("SELECT COUNT(*) FROM mailbox_entries WHERE status <> 'DELIVERED'"));
        }
    }

    @Test
    void tabCompletesSubcommandsAndNames() throws Exception {
        try (Console console = new Console(dir)) {
            String out = console.run("join Ana", "join Beto", "Ana tab /trade ", "Ana tab /trade a", "Ana tab /tradeadmin ", "op Ana",
                    "Ana tab /tradeadmin h", "Ana tab /tradeadmin history B");
            // There is one output line per tab request. The first gives the subcommands followed
            // by player names, then accept and Ana for the prefix a, an empty line for /tradeadmin
            // before op, history for h, and Beto for the name starting with B.
            has(out, "[Ana tab] accept, deny, cancel, toggle, claim, ", "Beto", "[Ana tab] accept, Ana\n[Ana tab] \n[Ana tab] history\n[Ana tab] Beto");
        }
    }

    @Test
    void historyListsCompletedTradesAndOpensTheirDetail() throws Exception {
        try (Console console = new Console(dir, FAST)) {
            // tradeId reads the short id from Ana's menu title, so it can be matched against the
            // history entry below.
            String id = Console.tradeId(console.run(TRADE));
            console.run("Ana give DIAMOND 5", "Beto give GOLD_INGOT 10", "Ana click 54 shift", "Beto click 54 shift", "Ana click 48", "Beto click 48", "wait 20");
            has(console.run("op Ana", "Ana /tradeadmin history Beto", "wait 5", "Ana view"), "[Ana menu] Historial de Beto", "4=PLAYER_HEAD*1(Beto)", "10=CHEST*1(Comercio con Ana)");
            var lore = Bukkit.getPlayerExact("Ana").getOpenInventory().getTopInventory().getItem(10).getItemMeta().lore();
            // The second lore line of the history chest must end with that short id.
            assertTrue(PlainTextComponentSerializer.plainText().serialize(lore.get(1)).endsWith(id), lore.toString());
            // Click 10 opens the trade's detail. The clicks on slot 0 and on Ana's inventory must
            // move nothing: the detail still shows GOLD_INGOT*10 and her cursor stays empty. Click
            // 49 goes back to the history list.
            String out = console.run("Ana click 10", "Ana click 0", "Ana click 54 shift", "Ana view", "Ana click 49", "wait 5");
            has(out, "[Ana menu] Comercio con Ana", "[Ana view] Comercio con Ana: 0=GOLD_INGOT*10", "5=DIAMOND*5", "45=PLAYER_HEAD*1(Beto)", "53=PLAYER_HEAD*1(Ana)",
                    "[Ana view] inventory: 0=GOLD_INGOT*10; cursor: empty", "[Ana menu] Historial de Beto");
        }
    }

    @Test
    void adminCancelEndsTheTradeWithItsReason() throws Exception {
        try (Console console = new Console(dir)) {
            String id = Console.tradeId(console.run(TRADE));
            // The first cancel ends the trade by its short id, so the second finds no active
            // trade.
            has(console.run("op Ana", "Ana /tradeadmin cancel " + id, "wait 3", "Ana /tradeadmin cancel " + id),
                    "[Beto actionbar] Comercio cancelado: un administrador lo canceló", "No hay ningún comercio activo con ese id.");
        }
    }

    @Test
    void reloadRereadsTheFilesAndMergesNewKeys() throws Exception {
        try (Console console = new Console(dir)) {
            has(console.run(lines(TRADE, "op Ana", "Ana /tradeadmin reload")), "No se puede recargar mientras haya comercios activos.");
            console.run("Ana /trade cancel", "wait 3");
            Path messages = console.data("messages.yml");
            // This changes one message and deletes the prefix line, so the reload has both a new
            // text and a missing key to handle.
            Files.writeString(messages, Files.readString(messages).replace("No estás en ningún comercio.", "Nada que cancelar.").replaceFirst("(?m)^prefix:.*\n", ""));
            // The new text is shown behind the prefix even though the file lost its prefix line.
            has(console.run("Ana /tradeadmin reload", "Ana /trade cancel"), "Configuración, mensajes y menús recargados.", "[Ana] ⏵ DuskTrade | Nada que cancelar.");
            // The reload wrote the missing prefix key back into the file.
            assertTrue(Files.readString(messages).contains("prefix:"));
        }
    }

    @Test
    void commandsNeedTheirPermissionAndAPlayer() throws Exception {
        try (Console console = new Console(dir)) {
            // Ana lacks the admin permission, and the console is refused for both commands because
            // they need a player.
            has(console.run("join Ana", "Ana /tradeadmin reload", "console /trade toggle", "console /tradeadmin reload"),
                    "[Ana] No tienes permiso para hacer eso.", "[console] Solo un jugador", "[console] Solo un jugador");
        }
    }

    @Test
    void storageOpensTheConfiguredJdbcUrl() throws Exception {
        Path other = dir.resolve("other.db");
        // The URL points to other.db in the test folder, so the trade row must land there and the
        // default dusktrade.db must never be created.
        try (Console console = new Console(dir, "storage:\n  jdbc-url: 'jdbc:sqlite:" + other + "'\n")) {
            console.run(TRADE);
            assertEquals("EDITING", Console.query(other, "SELECT state FROM trades"));
            assertFalse(Files.exists(console.data("dusktrade.db")));
        }
    }
}
