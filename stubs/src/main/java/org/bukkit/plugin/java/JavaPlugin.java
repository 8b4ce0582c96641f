// Stand-in for the Bukkit API: the base of a plug-in, set up by the stand-in server that loads it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private Server server;
    private PluginDescriptionFile description;
    private URLClassLoader loader;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    /** Called by the server before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, URLClassLoader loader,
                           Map<String, PluginCommand> commands) {
        this.server = server;
        this.description = description;
        this.loader = loader;
        this.commands = commands;
        this.dataFolder = new File(server.getWorkFolder(), "plugins/" + description.getName());
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { server.print("[" + description.getName() + "] " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public void onEnable() {}

    public void onDisable() {}

    public Server getServer() { return server; }

    public PluginDescriptionFile getDescription() { return description; }

    public File getDataFolder() { return dataFolder; }

    public Logger getLogger() { return logger; }

    /** The command of that name from plugin.yml, or null when plugin.yml does not list it. */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    private File configFile() { return new File(dataFolder, "config.yml"); }

    /**
     * Bukkit treats a jar without config.yml as having no defaults, but here findResource gives
     * null and this line throws.
     */
    private InputStream packagedConfig() throws IOException { return loader.findResource("config.yml").openStream(); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        try (InputStream packaged = packagedConfig()) {
            FileConfiguration defaults = FileConfiguration.load(packaged, null);
            config = configFile().exists() ? FileConfiguration.load(configFile(), defaults) : new FileConfiguration(null, defaults);
        } catch (IOException e) {
            // Bukkit logs a config.yml it cannot read and goes on, while this stub throws the
            // error.
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig() {
        try {
            dataFolder.mkdirs();
            getConfig().save(configFile());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    /** Copies the packaged config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        if (configFile().exists()) return;
        try (InputStream packaged = packagedConfig()) {
            dataFolder.mkdirs();
            Files.copy(packaged, configFile().toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
