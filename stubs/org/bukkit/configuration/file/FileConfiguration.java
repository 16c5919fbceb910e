// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration (1.20.4 API): only what
// DuskTrade and the stand-in server call. Paths are dotted, as in Bukkit.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

public abstract class FileConfiguration {
    /** Nested maps keyed by path segment, as SnakeYAML reads them. */
    protected final Map<String, Object> root = new LinkedHashMap<>();
    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private FileConfiguration defaults;

    public FileConfigurationOptions options() { return options; }
    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    /** A path missing here is looked up in the defaults. */
    public Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> section ? section.get(key) : null;
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null ? fallback : String.valueOf(value);
    }

    public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack item ? item : null; }

    /** A null value removes the path. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int index = 0; index < keys.length - 1; index++)
            section = (Map<String, Object>) section.compute(keys[index], (key, old) -> old instanceof Map ? old : new LinkedHashMap<>());
        if (value == null) section.remove(keys[keys.length - 1]);
        else section.put(keys[keys.length - 1], value);
    }

    /**
     * Values by dotted path; deep lists the leaves below every section. With copyDefaults the
     * defaults come first and this file's own values replace theirs, so only missing keys are added.
     */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (defaults != null && options.copyDefaults()) out.putAll(defaults.getValues(deep));
        flatten("", root, deep, out);
        return out;
    }

    private static void flatten(String prefix, Map<?, ?> section, boolean deep, Map<String, Object> out) {
        section.forEach((key, value) -> {
            if (deep && value instanceof Map<?, ?> child) flatten(prefix + key + ".", child, true, out);
            else out.put(prefix + key, value);
        });
    }

    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString());
    }

    public abstract String saveToString();
    public abstract void loadFromString(String contents);
}
