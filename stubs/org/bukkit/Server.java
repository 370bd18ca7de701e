package org.bukkit;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the game server: it loads plug-ins from plugin.yml, routes their commands, holds
 * the loaded worlds and online players and runs the scheduler's clock. What players see goes to
 * the output given at creation. There is no game, network or world generation behind it.
 */
public final class Server {

    private final File root;
    private final Consumer<String> output;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();

    /** Starts with the main world "world"; plug-ins get their data folders under root/plugins. */
    public Server(File root, Consumer<String> output) {
        this.root = root;
        this.output = output;
        this.console = new ConsoleCommandSender(this);
        createWorld("world", 64);
        Bukkit.server = this;
    }

    /** Loads the plug-in that plugin.yml on the class path describes, as a server does at start. */
    public void loadPlugin() throws ReflectiveOperationException {
        YamlConfiguration description = YamlConfiguration.loadConfiguration(new InputStreamReader(
                Server.class.getResourceAsStream("/plugin.yml"), StandardCharsets.UTF_8));
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main", null))
                .getDeclaredConstructor().newInstance();
        Map<String, String> usages = new LinkedHashMap<>();
        ConfigurationSection section = description.getConfigurationSection("commands");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                usages.put(name, section.getString(name + ".usage", ""));
            }
        }
        enablePlugin(description.getString("name", null), plugin, usages);
    }

    /** Registers and enables a plug-in with the commands it declares, each with its usage text. */
    public void enablePlugin(String name, JavaPlugin plugin, Map<String, String> commandUsages) {
        plugin.init(this, name, new File(root, "plugins/" + name));
        commandUsages.forEach((command, usage) -> commands.put(command, new Command(command, usage, plugin)));
        pluginManager.addPlugin(plugin);
        plugins.add(plugin);
        plugin.setEnabled(true);
    }

    /** Disables the plug-ins in the reverse order of their loading. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            plugins.get(i).setEnabled(false);
        }
    }

    /** Runs a command line, without its slash, as the sender; false when it did not run. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** An online player with the given permissions; "op" stands for all of them. */
    public Player join(String name, String... permissions) {
        Player player = new Player(this, name, Set.of(permissions), getWorld("world").getSpawnLocation());
        players.put(name.toLowerCase(Locale.ROOT), player);
        return player;
    }

    /** The player closes any open menu and goes offline. */
    public void quit(String name) {
        Player player = players.remove(name.toLowerCase(Locale.ROOT));
        if (player != null) {
            player.closeInventory();
        }
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public World createWorld(String name, int surfaceHeight) {
        World world = new World(name, surfaceHeight);
        // A world of the same name is replaced here; Bukkit's createWorld returns the one already
        // loaded.
        worlds.put(name, world);
        return world;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public Collection<World> getWorlds() {
        return worlds.values();
    }

    public boolean unloadWorld(World world, boolean save) {
        // save is ignored and nothing is written; the main world or one with players in it is
        // removed too, where Bukkit refuses and returns false.
        return worlds.remove(world.getName()) != null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Hands on a line of what players or the console see. */
    public void show(String line) {
        output.accept(line);
    }
}
