// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration (1.20.4 API) on SnakeYAML:
// only what DuskTrade and the stand-in server call. Comments are not kept on save.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    /** Marks a map that stands for a serialized object, as Bukkit's serialization does. */
    private static final String TYPE_KEY = "==";

    @Override
    public String saveToString() {
        YamlConfiguration tree = new YamlConfiguration();
        getValues(true).forEach((path, value) -> tree.set(path, plain(value)));
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return tree.root.isEmpty() ? "" : new Yaml(options).dump(tree.root);
    }

    @Override
    public void loadFromString(String contents) {
        Object loaded = new Yaml().load(contents);
        // Paper throws InvalidConfigurationException here, not IllegalArgumentException.
        if (loaded != null && !(loaded instanceof Map)) throw new IllegalArgumentException("Top level is not a Map.");
        root.clear();
        if (loaded != null) root.putAll(section((Map<?, ?>) loaded));
    }

    /** A missing file gives an empty configuration; an unreadable one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try { config.loadFromString(Files.readString(file.toPath())); }
        catch (NoSuchFileException missing) { return config; }
        catch (Exception error) { Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, error); }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader in = new BufferedReader(reader)) { config.loadFromString(in.lines().collect(Collectors.joining("\n"))); }
        catch (Exception error) { Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", error); }
        return config;
    }

    private static Object plain(Object value) {
        // Only ItemStack becomes a typed map here; Bukkit does this for every
        // ConfigurationSerializable.
        if (!(value instanceof ItemStack item)) return value;
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE_KEY, ItemStack.class.getName());
        map.putAll(item.serialize());
        return map;
    }

    /** Keys become strings and null values are dropped, as Bukkit's sections do. */
    private static Map<String, Object> section(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> {
            Object read = value instanceof Map<?, ?> child
                    ? ItemStack.class.getName().equals(child.get(TYPE_KEY)) ? ItemStack.deserialize(section(child)) : section(child) : value;
            if (read != null) out.put(String.valueOf(key), read);
        });
        return out;
    }
}
