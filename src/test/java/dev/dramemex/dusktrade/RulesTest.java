/*
 * Checks the rules beneath the trade jobs through the running plugin. These cover why requests are
 * refused and when they expire, how typed money is checked, how unconfirming affects the
 * countdown, and what happens when a money step fails or items do not fit. They also cover which
 * events cancel a trade under which switches, how an interrupted trade is handled on start, and
 * how settings read and merge their YAML. The tests reuse Console and JobsTest's lines and FAST.
 */
package dev.dramemex.dusktrade;

import static dev.dramemex.dusktrade.Console.TRADE;
import static dev.dramemex.dusktrade.Console.has;
import static dev.dramemex.dusktrade.JobsTest.FAST;
import static dev.dramemex.dusktrade.JobsTest.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, through the plugin as the stand-in server runs it. */
class RulesTest {
    @TempDir Path dir;

    @Test
    void requestsAreRefusedWithTheirReason() throws Exception {
        try (Console console = new Console(dir, "trade:\n  blocked-worlds: [Mine]\n")) {
            // Each refusal comes from a position. Caro is in the nether and Dani is 40 blocks
            // away. Eva and Fede are in mine, which the blocked entry Mine matches despite the
            // case. Nadie never joins. Ana's second request to Beto hits the cooldown, and once
            // Beto accepts, Gabi is refused because Ana is busy.
            String out = console.run("join Ana", "join Beto", "join Caro nether 0 64 0", "join Dani world 40 64 0", "join Eva mine 0 64 0", "join Fede mine 1 64 0",
                    "join Gabi", "Ana /trade Ana", "Ana /trade Caro", "Ana /trade Dani", "Eva /trade Fede", "Ana /trade Nadie",
                    "Ana /trade Beto", "Ana /trade Beto", "Beto /trade accept", "wait 2", "Gabi /trade Ana");
            has(out, "No puedes comerciar contigo mismo.", "Ese jugador está en otro mundo.", "Ese jugador está demasiado lejos.",
                    "[Eva] ⏵ DuskTrade | No se puede comerciar en este mundo.", "Ese jugador no está conectado.", "Solicitud enviada a Beto.",
                    "Espera un poco antes de enviar otra solicitud.", "[Gabi] ⏵ DuskTrade | Uno de los dos ya está comerciando.");
        }
    }

    @Test
    void anExpiredRequestCannotBeAccepted() throws Exception {
        try (Console console = new Console(dir, "trade:\n  request-expiry-seconds: 0\n")) {
            // With an expiry of zero seconds, the request is stale by the time Beto accepts after
            // wait 2.
            has(console.run("join Ana", "join Beto", "Ana /trade Beto", "wait 2", "Beto /trade accept"), "La solicitud no existe o ha caducado.");
        }
    }

    @Test
    void moneyOffersAreCheckedAndTheMenuReopens() throws Exception {
        try (Console console = new Console(dir)) {
            String[] offers = Stream.of("cancelar", "abc", "1.005", "-3", "500", "10").flatMap(typed -> Stream.of("Ana click 46", "Ana chat " + typed, "wait 3")).toArray(String[]::new);
            // In order: cancelar leaves the offer unchanged, abc is not a number, 1.005 has three
            // decimals, -3 is negative and 500 is more than Ana's 100. Beto's balance is
            // 9999999999995, so Ana's last offer of 10 would take him to 10000000000005, above the
            // maximum, and it is refused.
            String out = console.run(lines(TRADE, "eco Ana 100", "eco Beto 9999999999995", offers));
            has(out, "Oferta de dinero sin cambios.", "[Ana menu]", "Eso no es un número válido.", "[Ana menu]", "Usa como mucho dos decimales.", "[Ana menu]",
                    "La cantidad no puede ser negativa.", "[Ana menu]", "No tienes suficiente dinero.", "[Ana menu]",
                    "por encima del saldo máximo de $10,000,000,000,000.00.", "[Ana menu]");
            assertFalse(out.contains("Ahora ofreces"), out);
        }
    }

    @Test
    void unconfirmingWithdrawsTheCountdown() throws Exception {
        try (Console console = new Console(dir, "trade:\n  countdown-stage-ticks: 20\n")) {
            // Stages last 20 ticks, so wait 25 lands in the second stage, shown as pane count 2.
            // After Ana unconfirms, 60 more ticks pass without the last stage. Her dye at 48 turns
            // red while Beto's at 50 stays lime.
            String out = console.run(lines(TRADE, "Ana click 48", "Beto click 48", "wait 25", "Ana view", "Ana click 48", "wait 60", "Ana view"));
            has(out, "[Ana view] Comercio", "4=ORANGE_STAINED_GLASS_PANE*2(Completando...)", "48=LIME_DYE*1", "49=ORANGE_STAINED_GLASS_PANE*1(Completando en 2...)",
                    "[Ana view] Comercio", "4=RED_STAINED_GLASS_PANE*3(Sin confirmar)", "48=RED_DYE*1", "50=LIME_DYE*1");
            assertFalse(out.contains("se completa en 1"), out);
            assertEquals("B_CONFIRMED", console.query("SELECT state FROM trades"));
            // Unconfirming and confirming again within a stage starts the countdown over.
            out = console.run("Ana click 48", "wait 10", "Ana click 48", "Ana click 48", "wait 15");
            has(out, "se completa en 3", "se completa en 3");
            assertFalse(out.contains("se completa en 2"), out);
        }
    }

    @Test
    void aFailedVaultStepRefundsWhatMovedAndSendsTheTradeToRecovery() throws Exception {
        try (Console console = new Console(dir, FAST)) {
            // Ana offers 5 and Beto 10. eco Beto 9.999999 then puts his balance below his own
            // offer, so his money step fails during the commit. Ana ending at $100.00 shows that
            // her part was given back.
            String out = console.run(lines(TRADE, "eco Ana 100", "eco Beto 10", "Ana click 46", "Ana chat 5", "Beto click 46", "Beto chat 10", "wait 3",
                    "eco Beto 9.999999", "Ana click 48", "Beto click 48", "wait 20", "eco Ana"));
            has(out, "[Ana actionbar] El comercio quedó en recuperación", "[eco] Ana $100.00");
            assertEquals("RECOVERY", console.query("SELECT state FROM trades"));
        }
    }

    @Test
    void deliveredItemsThatDoNotFitGoToTheMailbox() throws Exception {
        try (Console console = new Console(dir, FAST)) {
            console.run(lines(TRADE, "Ana give DIAMOND 5", "Ana give GOLD_INGOT 3", "Ana click 54 shift", "Ana click 55 shift"));
            // Beto fills his 36 storage slots with STONE. Offering one stack at the next line
            // frees one slot, so Ana's two stacks cannot both fit.
            console.run(Stream.generate(() -> "Beto give STONE 64").limit(36).toArray(String[]::new));
            console.run("Beto click 54 shift", "Ana click 48", "Beto click 48", "wait 20");
            assertEquals("COMPLETED", console.query("SELECT state FROM trades"));
            assertEquals("1", console.query("SELECT COUNT(*) FROM mailbox_entries WHERE status = 'PENDING'"));
        }
    }

    @Test
    void cancelTriggersTellTheirReasonAndFollowTheirSwitches() throws Exception {
        String[] again = {"Ana /trade Beto", "Beto /trade accept", "wait 3"};
        try (Console console = new Console(dir, "trade:\n  cooldown-seconds: 0\n")) {
            String out = console.run(lines(TRADE, "Ana click 45", "wait 3", again, "Ana close", "wait 3", again, "Beto tp nether 0 64 0", "wait 3"));
            has(out, "[Beto actionbar] Comercio cancelado: un participante lo canceló", "[Beto actionbar] Comercio cancelado: se cerró el menú",
                    "[Beto actionbar] Comercio cancelado: un participante se teletransportó");
        }
        // A subfolder gives the second server a fresh plugin folder beside the first server's
        // files.
        try (Console console = new Console(dir.resolve("switched"), "trade:\n  cooldown-seconds: 0\n  cancel-on-close: false\n  cancel-on-teleport: false\n")) {
            // With both switches off, closing the menu does nothing and /trade cancel ends the
            // trade. A teleport into the nether still cancels as a world change, and Beto returns
            // before the next trade. Death cancels, and so does Ana's quit with diamonds in
            // escrow.
            String out = console.run(lines(TRADE, "Ana close", "wait 3", "Ana /trade cancel", "wait 3", again, "Beto tp nether 0 64 0", "wait 3",
                    "Beto tp world 0 64 0", again, "Ana die", "wait 3", again, "Ana give DIAMOND 5", "Ana click 54 shift", "wait 2", "Ana quit", "wait 5"));
            has(out, "[Beto actionbar] Comercio cancelado: un participante lo canceló", "[Beto actionbar] Comercio cancelado: un participante cambió de mundo",
                    "[Beto actionbar] Comercio cancelado: un participante murió", "[Beto actionbar] Comercio cancelado: un participante se desconectó");
            assertFalse(out.contains("se cerró el menú") || out.contains("se teletransportó"), out);
            // Ana was offline when her escrow came back, so it waits as one pending mailbox entry.
            assertEquals("1", console.query("SELECT COUNT(*) FROM mailbox_entries WHERE status = 'PENDING'"));
        }
    }

    @Test
    void enableMarksUnfinishedTradesForRecovery() throws Exception {
        Console first = new Console(dir);
        first.run(TRADE);
        first.close();
        // Rewriting the row to COMMITTING between the two starts makes the second start find a
        // trade caught mid-commit.
        try (var connection = DriverManager.getConnection("jdbc:sqlite:" + first.data("dusktrade.db"))) {
            connection.createStatement().executeUpdate("UPDATE trades SET state = 'COMMITTING'");
        }
        try (Console console = new Console(dir)) {
            has(console.run(), "WARNING: Se marcaron 1 sesiones interrumpidas para recovery.");
            assertEquals("RECOVERY", console.query("SELECT state FROM trades"));
        }
    }

    @Test
    void withoutTheEssentialsEconomyThePluginDisablesItself() throws Exception {
        try (Console console = new Console(dir, false, null)) {
            has(console.run("join Ana", "Ana /trade toggle"), "[DuskTrade] SEVERE: Vault does not have an EssentialsX economy provider.",
                    "Disabling DuskTrade", "[Ana] Unknown command.");
        }
    }

    @Test
    void settingsParseTheirValuesAndMergeNewDefaults() throws Exception {
        Files.createDirectories(dir.resolve("plugins/DuskTrade"));
        // The menus file is written before the start with bad values mixed in: a repeated 0, a 60
        // and an x among the slots, slot 70 for money, a namespaced material in dashed form,
        // volume 3.5 and an unknown sound.
        Files.writeString(dir.resolve("plugins/DuskTrade/menus.yml"), String.join("\n", "trade:", "  own-offer-slots: [0, 0, 60, 8, x]",
                "  controls: {money: {slot: 70}}", "history: {list: {chest: {material: 'minecraft:oak-log'}}}",
                "sounds:", "  request: {sound: 'minecraft:entity.player.levelup', volume: 3.5}", "  accepted: {sound: nonsense}"));
        try (Console console = new Console(dir, "history:\n  max-completed-trades: 20\ntrade:\n  max-distance: 3.9\n")) {
            var settings = new DuskTradeSettings((JavaPlugin) Bukkit.getPluginManager().getPlugin("DuskTrade"));
            // Only the first 0 and the 8 are kept.
            assertEquals(List.of(0, 8), settings.slots("trade.own-offer-slots", List.of()));
            assertEquals(46, settings.slot("trade.controls.money.slot", 46));
            assertEquals(Material.OAK_LOG, settings.material("history.list.chest.material", Material.CHEST));
            assertEquals(Sound.ENTITY_PLAYER_LEVELUP, settings.sound("request.sound", Sound.BLOCK_NOTE_BLOCK_PLING));
            // The volume of 3.5 comes back as 2.
            assertEquals(2f, settings.soundNumber("request.volume", 1f));
            // An unknown sound falls back to the given default, and a warning names its path.
            assertEquals(Sound.ENTITY_VILLAGER_NO, settings.sound("accepted.sound", Sound.ENTITY_VILLAGER_NO));
            has(console.run(), "WARNING: Invalid sound at sounds.accepted.sound");
            assertEquals(7, settings.historyLimit());
            // max-distance 3.9 is read as the integer 3.
            assertEquals(3, settings.integer("trade.max-distance", 32));
            assertEquals("&cFalta el mensaje: nope", settings.message("nope"));
            assertEquals("&8Comercio #%id%", settings.menu("trade.title"));
            String menus = Files.readString(console.data("menus.yml"));
            // The start merged default keys such as separator-slots into menus.yml and kept the
            // oak-log value that was already there.
            assertTrue(menus.contains("separator-slots") && menus.contains("oak-log"), menus);
        }
    }
}
