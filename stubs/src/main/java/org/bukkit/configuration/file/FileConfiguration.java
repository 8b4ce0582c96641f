// Stand-in for the Bukkit API: a YAML file read and written with SnakeYAML; dotted paths reach
// nested keys, and a key absent from the file is looked up in the defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values;
    private final FileConfiguration defaults;

    public FileConfiguration(Map<String, Object> values, FileConfiguration defaults) {
        this.values = values == null ? new LinkedHashMap<>() : values;
        this.defaults = defaults;
    }

    public static FileConfiguration load(InputStream in, FileConfiguration defaults) {
        return new FileConfiguration(new Yaml().load(in), defaults);
    }

    public static FileConfiguration load(File file, FileConfiguration defaults) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return load(in, defaults);
        }
    }

    /**
     * Bukkit creates any missing parent folders before it writes, but this stub writes straight to
     * the file, so the folder must already exist.
     */
    public void save(File file) throws IOException {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(o).dump(values, w);
        }
    }

    @SuppressWarnings("unchecked")
    private Object get(String path) {
        Object node = values;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) return defaults == null ? null : defaults.get(path);
            node = ((Map<String, Object>) node).get(key);
        }
        return node == null && defaults != null ? defaults.get(path) : node;
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map || v instanceof List ? def : v.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) list.forEach(o -> out.add(String.valueOf(o)));
        return out;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> node = values;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = node.get(keys[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                node.put(keys[i], next);
            }
            node = (Map<String, Object>) next;
        }
        // This stub stores a null value under the key, while Bukkit removes the key when the value
        // is null.
        node.put(keys[keys.length - 1], value);
    }
}
