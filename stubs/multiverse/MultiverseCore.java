package multiverse;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Multiverse-Core, enabled under that name with its command "mv": it answers
 * "mv create NAME ENV [-t flat] [-a true]" and "mv delete NAME" by loading and unloading worlds
 * on the stand-in server. Worlds are kept in memory only, so they are gone after a restart.
 */
public final class MultiverseCore extends JavaPlugin {

    private static final int NORMAL_SURFACE = 64;
    private static final int FLAT_SURFACE = -61;
    private static final int AMPLIFIED_SURFACE = 150;

    /** False when the world cannot be made or removed, or the command is not one of these. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length >= 3 && args[0].equalsIgnoreCase("create")) {
            return create(sender, args);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("delete")) {
            World world = Bukkit.getWorld(args[1]);
            if (world == null) {
                sender.sendMessage("World " + args[1] + " is unknown.");
                return false;
            }
            // Only unloads the world; Multiverse-Core's delete also removes its files.
            Bukkit.unloadWorld(world, false);
            sender.sendMessage("World " + args[1] + " was deleted.");
            return true;
        }
        sender.sendMessage("Usage: mv create NAME ENV [-t flat] [-a true] | mv delete NAME");
        return false;
    }

    private boolean create(CommandSender sender, String[] args) {
        if (Bukkit.getWorld(args[1]) != null) {
            sender.sendMessage("World " + args[1] + " already exists.");
            return false;
        }
        int surface = NORMAL_SURFACE;
        for (int i = 3; i + 1 < args.length; i += 2) {
            if (args[i].equals("-t") && args[i + 1].equalsIgnoreCase("flat")) {
                surface = FLAT_SURFACE;
            } else if (args[i].equals("-a") && args[i + 1].equalsIgnoreCase("true")) {
                surface = AMPLIFIED_SURFACE;
            }
        }
        getServer().createWorld(args[1], surface);
        sender.sendMessage("World " + args[1] + " was created.");
        return true;
    }
}
