package dev.dramemex.dusktrade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import standin.StandInServer;

/**
 * The stand-in server with DuskTrade, started in a fresh folder and driven by console lines, as the
 * README's start does.
 */
final class Console implements AutoCloseable {
    /** Ana and Beto join and open a trade. */
    static final String[] TRADE = {"join Ana", "join Beto", "Ana /trade Beto", "Beto /trade accept", "wait 3"};
    private final Path folder;
    private final Queue<String> out = new ConcurrentLinkedQueue<>();
    private final StandInServer server;

    /** config, when not null, is written as config.yml before the start; the defaults fill the rest. */
    Console(Path folder, boolean economy, String config) throws IOException {
        this.folder = folder;
        Files.createDirectories(data(""));
        if (config != null) Files.writeString(data("config.yml"), config);
        server = new StandInServer(folder.toFile(), out::add, economy);
        server.start();
    }

    Console(Path folder, String config) throws IOException { this(folder, true, config); }
    Console(Path folder) throws IOException { this(folder, true, null); }

    /** Runs the lines and returns all printed since the last call, a line each. */
    String run(String... lines) {
        for (String line : lines) server.run(line);
        List<String> printed = new ArrayList<>();
        for (String line; (line = out.poll()) != null; ) printed.add(line);
        return String.join("\n", printed);
    }

    Path data(String name) { return folder.resolve("plugins/DuskTrade/" + name); }

    String query(String sql) throws SQLException { return query(data("dusktrade.db"), sql); }

    /** The first column of the first row, or null. */
    static String query(Path database, String sql) throws SQLException {
        try (var connection = DriverManager.getConnection("jdbc:sqlite:" + database); var rows = connection.createStatement().executeQuery(sql)) {
            return rows.next() ? rows.getString(1) : null;
        }
    }

    /** Each part must appear in the output, after the one before it. */
    static void has(String output, String... parts) {
        int from = 0;
        for (String part : parts) {
            int at = output.indexOf(part, from);
            assertTrue(at >= 0, () -> "missing, or out of order: " + part + "\n--- output:\n" + output);
            from = at + part.length();
        }
    }

    /** The short id of the trade whose menu opened in this output. */
    static String tradeId(String output) { return output.replaceAll("(?s).*\\[Ana menu] Comercio #(\\w+).*", "$1"); }

    @Override public void close() { server.stop(); }
}
