// Stand-in for the Bukkit API's JavaPlugin and its loader.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    /**
     * This starts true. In Bukkit a plugin counts as enabled only once its enabling begins,
     * whereas here registerEvents passes even before onEnable.
     */
    public boolean enabled = true;
    private final Map<String, Command> commands = new HashMap<>();
    private final Config config = new Config();
    private Server server;
    private String name;
    private File configFile;

    // Creates plugin.yml's main class; its config.yml goes over the jar's
    public static JavaPlugin load(Server server, ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, Object> description = read(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).newInstance();
        plugin.server = server;
        plugin.name = (String) description.get("name");
        plugin.configFile = new File(pluginsFolder, plugin.name + "/config.yml");
        // The jar's config.yml values are put in first; then the data folder's file, if present,
        // overwrites them key by key.
        plugin.config.putAll(read(loader.getResourceAsStream("config.yml")));
        if (plugin.configFile.exists()) {
            plugin.config.putAll(read(new FileInputStream(plugin.configFile)));
        }
        for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
            plugin.commands.put((String) command, new Command());
        }
        return plugin;
    }

    private static Map<String, Object> read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new Yaml().load(stream);
        }
    }

    public void onEnable() {
    }

    public String getName() {
        return this.name;
    }

    public Logger getLogger() {
        return Logger.getLogger(this.name);
    }

    public Config getConfig() {
        return this.config;
    }

    /**
     * The whole map is written out, defaults included, because load merged them into it.
     */
    public void saveConfig() {
        try {
            this.configFile.getParentFile().mkdirs();
            Files.write(this.configFile.toPath(), new Yaml().dumpAsMap(this.config).getBytes("UTF-8"));
        } catch (IOException e) {
            getLogger().severe("Could not save " + this.configFile + ": " + e);
        }
    }

    public Server getServer() {
        return this.server;
    }

    public Command getCommand(String name) {
        return this.commands.get(name);
    }

    // Stand-in for the Bukkit API's FileConfiguration; the defaults are always copied
    public static class Config extends LinkedHashMap<String, Object> {

        public Config options() {
            return this;
        }

        public void copyDefaults(boolean copyDefaults) {
        }

        /**
         * Paths here are top-level keys only. Bukkit follows dotted paths into nested sections,
         * which this lookup does not.
         */
        public String getString(String path) {
            return get(path) == null ? null : get(path).toString();
        }

        public int getInt(String path) {
            return get(path) instanceof Number ? ((Number) get(path)).intValue() : 0;
        }

        public boolean getBoolean(String path) {
            return Boolean.TRUE.equals(get(path));
        }

    }

}
