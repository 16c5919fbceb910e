/*
 * Loads config.yml, messages.yml and menus.yml, merges in keys that the bundled defaults have but
 * the files on disk lack, and saves the result. All three are then flattened into an immutable
 * Snapshot of maps keyed by dotted path. Every lookup reads only that snapshot, so a reload swaps
 * all values at once by replacing one volatile reference. Parsed Material and Sound values are
 * cached per path in maps that reload replaces with empty ones. Reload also hands this object to
 * ComponentText, so construction both loads the files and makes shared text lookups live.
 */
package dev.dramemex.dusktrade;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class DuskTradeSettings {
    private final JavaPlugin plugin;
    /**
     * Only ever replaced whole. A reader takes one reference and sees maps that all came from the
     * same reload.
     */
    private volatile Snapshot snapshot = Snapshot.empty();
    /**
     * The empty immutable maps here are replaced with concurrent maps by reload, which the
     * constructor runs before any lookup.
     */
    private volatile Map<String, Material> materials = Map.of();
    private volatile Map<String, Sound> sounds = Map.of();

    public DuskTradeSettings(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Synchronized so two reloads cannot interleave their file merges and saves. ComponentText is
     * pointed at this object only after the new snapshot is in place.
     */
    public synchronized void reload() {
        mergeMainConfig();
        FileConfiguration messages = loadAndMerge("messages.yml");
        FileConfiguration menus = loadAndMerge("menus.yml");
        snapshot = Snapshot.of(plugin.getConfig(), messages, menus);
        materials = new ConcurrentHashMap<>();
        sounds = new ConcurrentHashMap<>();
        ComponentText.configure(this);
    }

    private void mergeMainConfig() {
        // The config is read from disk first. With copyDefaults set, saveConfig writes any missing
        // bundled keys into the user's file. The config is then reloaded so the live config
        // matches what was saved.
        plugin.reloadConfig();
        try (Reader reader = resourceReader("config.yml")) {
            // With no bundled resource the file on disk is used as is; try-with-resources skips
            // close on a null resource.
            if (reader == null) return;
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
            plugin.getConfig().setDefaults(defaults);
            plugin.getConfig().options().copyDefaults(true);
            plugin.saveConfig();
            plugin.reloadConfig();
        } catch (IOException error) {
            plugin.getLogger().warning("Could not merge new config.yml defaults: " + error.getMessage());
        }
    }

    private FileConfiguration loadAndMerge(String name) {
        File file = new File(plugin.getDataFolder(), name);
        // A missing file loads as an empty configuration, so the save below recreates it filled
        // with the bundled defaults.
        YamlConfiguration value = YamlConfiguration.loadConfiguration(file);
        try (Reader reader = resourceReader(name)) {
            if (reader == null) return value;
            value.setDefaults(YamlConfiguration.loadConfiguration(reader));
            value.options().copyDefaults(true);
            // If saving fails, only a warning is logged, and the merged in-memory values are still
            // returned and used.
            value.save(file);
        } catch (IOException error) {
            plugin.getLogger().warning("Could not merge new defaults from " + name + ": " + error.getMessage());
        }
        return value;
    }

    private Reader resourceReader(String name) {
        InputStream stream = plugin.getResource(name);
        return stream == null ? null : new InputStreamReader(stream, StandardCharsets.UTF_8);
    }

    public String message(String path, String... replacements) {
        // A missing path yields a visible placeholder naming the path instead of null.
        return replace(snapshot.messages().getOrDefault(path, "&cFalta el mensaje: " + path), replacements);
    }

    public String menu(String path, String... replacements) {
        return replace(snapshot.menus().getOrDefault(path, ""), replacements);
    }

    /**
     * Replacements are name/value pairs, and %name% is replaced with the value. For example,
     * replace("Hi %player%", "player", "Ann") gives "Hi Ann". A trailing unpaired name is ignored
     * because index + 1 must stay below the length.
     */
    private static String replace(String value, String... replacements) {
        for (int index = 0; index + 1 < replacements.length; index += 2)
            value = value.replace("%" + replacements[index] + "%", replacements[index + 1]);
        return value;
    }

    /**
     * Only YAML numbers count, so a quoted "5" falls back. A decimal is truncated, so 2.9 becomes
     * 2.
     */
    public int integer(String path, int fallback) { return number(snapshot.config().get(path), fallback); }
    public int menuInteger(String path, int fallback) { return number(snapshot.menuValues().get(path), fallback); }

    public long longValue(String path, long fallback) {
        Object value = snapshot.config().get(path);
        return value instanceof Number number ? number.longValue() : fallback;
    }

    public boolean enabled(String path, boolean fallback) {
        Object value = snapshot.config().get(path);
        return value instanceof Boolean bool ? bool : fallback;
    }

    public boolean menuEnabled(String path, boolean fallback) {
        Object value = snapshot.menuValues().get(path);
        return value instanceof Boolean bool ? bool : fallback;
    }

    public List<String> strings(String path) { return snapshot.configStrings().getOrDefault(path, List.of()); }
    public List<String> menuStrings(String path) { return snapshot.menuStrings().getOrDefault(path, List.of()); }
    public List<Integer> slots(String path, List<Integer> fallback) { return snapshot.slots().getOrDefault(path, fallback); }
    /**
     * Valid slots are 0 to 53, the size of a six-row chest; a configured 60 returns the fallback.
     */
    public int slot(String path, int fallback) { int value = menuInteger(path, fallback); return value >= 0 && value < 54 ? value : fallback; }

    public Material material(String path, Material fallback) {
        // The first result per path is cached until the next reload, including its fallback, so
        // later calls with a different fallback get the first one.
        return materials.computeIfAbsent(path, ignored -> parseMaterial(snapshot.menus().get(path), fallback));
    }

    private static Material parseMaterial(String value, Material fallback) {
        // Names are normalised before lookup, so "minecraft:oak-log" becomes OAK_LOG. A missing
        // value uses the fallback's name, and an unknown name silently returns the fallback.
        try { return Material.valueOf((value == null ? fallback.name() : value).trim().replace("minecraft:", "")
                .replace('-', '_').toUpperCase(Locale.ROOT)); } catch (Exception ignored) { return fallback; }
    }

    public Sound sound(String path, Sound fallback) {
        // Keys are read under the sounds. prefix, and the result is cached per path like
        // materials.
        return sounds.computeIfAbsent(path, ignored -> parseSound(path, snapshot.menus().get("sounds." + path), fallback));
    }

    private Sound parseSound(String path, String value, Sound fallback) {
        // Dots become underscores, so "minecraft:block.note_block.pling" becomes
        // BLOCK_NOTE_BLOCK_PLING. Unlike materials, a bad name logs a warning.
        try { return Sound.valueOf((value == null ? fallback.name() : value).trim().replace("minecraft:", "")
                .replace('.', '_').toUpperCase(Locale.ROOT)); }
        catch (Exception bad) { plugin.getLogger().warning("Invalid sound at sounds." + path + "; using " + fallback); return fallback; }
    }

    public float soundNumber(String path, float fallback) {
        // The float fallback widens to double, so the double overload runs and fractions such as
        // 0.8 survive. The result is clamped to 0 through 2, so 3.5 gives 2 and -1 gives 0.
        double value = number(snapshot.menuValues().get("sounds." + path), fallback);
        return (float) Math.max(0, Math.min(2, value));
    }

    public int historyLimit() {
        // Clamped to 1 through 7 with 7 as the default, so a configured 10 gives 7 and 0 gives 1.
        return Math.max(1, Math.min(7, integer("history.max-completed-trades", 7)));
    }

    private static int number(Object value, int fallback) {
        return value instanceof Number number ? number.intValue() : fallback;
    }
    private static double number(Object value, double fallback) {
        return value instanceof Number number ? number.doubleValue() : fallback;
    }

    /**
     * Every map is copied from getValues(true), which keys values by full dotted path. The config
     * and menus maps keep all values, while text keeps only string leaves for messages and menu
     * text.
     */
    private record Snapshot(Map<String, Object> config, Map<String, String> messages, Map<String, String> menus,
                            Map<String, Object> menuValues,
                            Map<String, List<String>> configStrings, Map<String, List<String>> menuStrings, Map<String, List<Integer>> slots) {
        static Snapshot empty() { return new Snapshot(Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of()); }
        static Snapshot of(FileConfiguration config, FileConfiguration messages, FileConfiguration menus) {
            return new Snapshot(values(config), text(messages), text(menus), values(menus), stringLists(config), stringLists(menus), slotLists(menus));
        }

        private static Map<String, Object> values(FileConfiguration file) {
            return Map.copyOf(file.getValues(true));
        }

        private static Map<String, String> text(FileConfiguration file) {
            Map<String, String> result = new HashMap<>();
            file.getValues(true).forEach((key, value) -> { if (value instanceof String string) result.put(key, string); });
            return Map.copyOf(result);
        }

        private static Map<String, List<String>> stringLists(FileConfiguration file) {
            Map<String, List<String>> result = new HashMap<>();
            file.getValues(true).forEach((key, value) -> {
                // Every list is kept, with each entry converted through String.valueOf, so numbers
                // in a lore list become text.
                if (value instanceof List<?> list) result.put(key, list.stream().map(String::valueOf).toList());
            });
            return Map.copyOf(result);
        }

        private static Map<String, List<Integer>> slotLists(FileConfiguration file) {
            Map<String, List<Integer>> result = new HashMap<>();
            file.getValues(true).forEach((key, value) -> {
                if (value instanceof List<?> list) {
                    LinkedHashSet<Integer> slots = new LinkedHashSet<>();
                    // Keeps numeric entries in 0 to 53, in first-seen order without duplicates.
                    // For example, [10, 10, 60, "x", 11] gives [10, 11], and a list with none is
                    // left out so slots returns its fallback.
                    for (Object entry : list) if (entry instanceof Number number && number.intValue() >= 0 && number.intValue() < 54) slots.add(number.intValue());
                    if (!slots.isEmpty()) result.put(key, List.copyOf(slots));
                }
            });
            return Map.copyOf(result);
        }
    }
}
